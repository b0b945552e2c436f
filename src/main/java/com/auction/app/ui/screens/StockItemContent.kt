package com.auction.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.auction.app.data.StockItem
import com.auction.app.viewmodel.StockViewModel

/**
 * itemContent callback for itemsIndexed() in StockListScreen — renders a StockCard with a 1-based index.
 */
class StockItemContent(
    private val items: List<Any?>,
    private val viewModel: StockViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a StockItem, or this cast throws ClassCastException.
        val item = items[index] as StockItem
        // The card shows a copy with a 1-based index (0 → 1), but selection gets the unchanged
        // item.
        StockCard(item.copy(rank = index + 1), SelectStockAction(viewModel, item))
    }
}
