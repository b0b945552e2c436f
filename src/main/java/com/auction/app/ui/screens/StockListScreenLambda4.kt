/*
 * Holds a row-scoped composable that draws 13sp text "添加" (add) in a fixed white rather than a
 * theme colour, so it does not follow theme changes.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object StockListScreenLambda4 {
    val content: @Composable RowScope.() -> Unit = {
        Text("添加", color = Color.White, fontSize = 13.sp)
    }

}
