/*
 * Renders the fixed hint 备注(可选) in the theme's secondary colour, with no parameters or state.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textSecondary

internal object `ComposableSingletons$StockListScreenKt$10` {

    // @Composable invoke() -> Unit — key: -1581845478
    @Composable
    operator fun invoke() {
        Text("备注(可选)", color = textSecondary)
    }
}
