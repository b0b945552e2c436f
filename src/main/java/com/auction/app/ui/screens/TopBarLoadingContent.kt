/*
 * Fills a TopBar button's row with either a white spinner or a white label, chosen by a flag
 * captured at construction.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Button content in TopBar — shows a spinner while loading, otherwise a text label.
 */
internal class TopBarLoadingContent(
    private val isLoading: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isLoading) {
            // No progress value is passed, so the indicator spins indefinitely until a new
            // instance is built with isLoading false.
            CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text("加载", color = Color.White, fontSize = 13.sp)
        }
    }
}
