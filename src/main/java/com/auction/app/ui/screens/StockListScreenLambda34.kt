/*
 * Supplies a composable label reading "手机号" (phone number) in the theme's secondary text colour.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textSecondary

internal object StockListScreenLambda34 {
    val content: @Composable () -> Unit = {
        Text(
            "手机号", color = textSecondary
        )
    }
}
