/*
 * Emits a blank lazy-list item through an operator invoke that needs a LazyItemScope receiver.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$StockListScreenKt$12` {

    // LazyItemScope 扩展lambda — key: 2127827284
    @Composable
    operator fun LazyItemScope.invoke() {
        // Uses 70 dp rather than the 80 dp of the other spacer, so the two are not
        // interchangeable.
        Spacer(Modifier.height(70.dp))
    }
}
