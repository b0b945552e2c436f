/*
 * Holds a composable that draws the text "关闭" (close); its RowScope receiver means it can only be
 * invoked inside a Row-based slot.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object StockListScreenLambda25 {
    val content: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

}
