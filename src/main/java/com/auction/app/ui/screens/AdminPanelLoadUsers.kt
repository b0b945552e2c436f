/*
 * Adapts StockViewModel.loadAdminUsers into a no-argument function object usable as a callback.
 */
package com.auction.app.ui.screens

import com.auction.app.viewmodel.StockViewModel

private class AdminPanelLoadUsers(private val viewModel: StockViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.loadAdminUsers() }
}
