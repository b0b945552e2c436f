package com.auction.app.ui.screens

/**
 * contentType callback for itemsIndexed() in StockListScreen — always returns null.
 */
class StockItemPlaceholder(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This lookup fails on a bad index, like the key callback does.
        items[index]
        return null
    }
}
