/*
 * Click handler that asks the view model to clear its add-user result.
 */
package com.auction.app.ui.screens

import com.auction.app.viewmodel.StockViewModel

internal class AdminPanelClearAddUserResult(private val viewModel: StockViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.clearAddUserResult()
    }
}
