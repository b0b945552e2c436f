/*
 * Supplies a composable label reading "授权码" (authorization code) in the theme's secondary text
 * colour, for any slot that takes a no-argument composable.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textSecondary

internal object StockListScreenLambda26 {
    val content: @Composable () -> Unit = {
        Text(
            "授权码", color = textSecondary
        )
    }
}
