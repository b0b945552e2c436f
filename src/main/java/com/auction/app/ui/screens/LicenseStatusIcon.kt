/*
 * Draws a 14 dp lock icon for one license entry as a composable function object, and the entry's
 * isActive flag alone picks its image, description and tint.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.auction.app.data.ApiClient
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentYellow

internal class LicenseStatusIcon(
    private val lic: ApiClient.LicenseEntry
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An active license shows a closed yellow lock described as 停用 (disable), while an
        // inactive one shows an open blue lock described as 启用 (enable).
        Icon(
            imageVector = if (lic.isActive) Icons.Default.Lock else Icons.Default.LockOpen,
            contentDescription = if (lic.isActive) "停用" else "启用",
            modifier = Modifier.size(14.dp),
            tint = if (lic.isActive) accentYellow else accentBlue
        )
    }
}
