/*
 * Supplies a composable title reading "管理员面板" (admin panel) in the theme's primary text colour.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textPrimary

internal object StockListScreenLambda32 {
    val content: @Composable () -> Unit = {
        Text(
            "管理员面板", color = textPrimary
        )
    }
}
