/*
 * Renders a fixed hint for a date entry in the theme's secondary colour.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textSecondary

internal object `ComposableSingletons$StockListScreenKt$11` {

    // @Composable invoke() -> Unit — key: -1905853861
    @Composable
    operator fun invoke() {
        // The hint asks for an eight-digit YYYYMMDD date and says an empty value never expires.
        Text("过期日期(YYYYMMDD, 空=永不过期)", color = textSecondary)
    }
}
