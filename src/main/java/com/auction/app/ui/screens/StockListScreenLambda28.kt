/*
 * Supplies a composable that shows the success message "✓ 用户添加成功" (user added successfully),
 * tinted with the theme's accent blue.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.accentBlue

internal object StockListScreenLambda28 {
    val content: @Composable () -> Unit = {
        Text(
            "✓ 用户添加成功", color = accentBlue
        )
    }
}
