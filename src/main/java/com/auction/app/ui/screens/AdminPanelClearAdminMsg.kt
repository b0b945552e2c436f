/*
 * Click handler that asks the view model to clear its admin message.
 */
package com.auction.app.ui.screens

import com.auction.app.viewmodel.StockViewModel

internal class AdminPanelClearAdminMsg(private val viewModel: StockViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.clearAdminMsg()
    }
}
