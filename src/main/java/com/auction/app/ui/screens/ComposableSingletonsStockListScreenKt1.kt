/*
 * Emits a fixed-height blank item for a lazy list through an operator invoke that needs a
 * LazyItemScope receiver.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$StockListScreenKt$1` {

    // LazyItemScope 扩展lambda — key: 354877033
    @Composable
    operator fun LazyItemScope.invoke() {
        // Takes 80 dp of vertical space and draws nothing, reading no state.
        Spacer(Modifier.height(80.dp))
    }
}
