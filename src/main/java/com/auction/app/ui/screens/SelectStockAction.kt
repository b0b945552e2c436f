package com.auction.app.ui.screens

import com.auction.app.data.StockItem
import com.auction.app.viewmodel.StockViewModel

/**
 * onClick lambda for a StockCard in StockListScreen — selects the given stock.
 */
internal class SelectStockAction(
    private val viewModel: StockViewModel,
    private val stock: StockItem,
) : () -> Unit {
    override fun invoke() {
        // This passes the original stock, not the renumbered copy the card shows.
        viewModel.selectStock(stock)
    }
}
