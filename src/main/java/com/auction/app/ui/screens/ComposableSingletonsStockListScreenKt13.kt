/*
 * Supplies text-only content for a RowScope slot, showing 生成 at 13 sp.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$StockListScreenKt$13` {

    // RowScope 扩展lambda（仅文字）— key: -1847817059
    @Composable
    operator fun RowScope.invoke() {
        // Black is hard-coded here rather than taken from the theme, so it stays black in any
        // theme.
        Text("生成", color = Color.Black, fontSize = 13.sp)
    }
}
