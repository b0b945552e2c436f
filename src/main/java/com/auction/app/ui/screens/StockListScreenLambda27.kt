/*
 * Holds a row-scoped composable that draws the text "完成" (done); the RowScope receiver restricts
 * where it can be called.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object StockListScreenLambda27 {
    val content: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

}
