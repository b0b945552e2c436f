/*
 * Composable close button that draws the Close icon in an IconButton and runs the given onDismiss
 * callback on click; the icon has no content description.
 */
package com.auction.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** IconButton → onDismiss */
internal class AdminPanelDismissIconButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}
