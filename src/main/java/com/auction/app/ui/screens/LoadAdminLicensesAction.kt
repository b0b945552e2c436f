package com.auction.app.ui.screens

import com.auction.app.viewmodel.StockViewModel

/** Reloads the admin license list. */
internal fun LoadAdminLicensesAction(viewModel: StockViewModel): () -> Unit {
    // Each call of the returned lambda reloads the list again.
    return { viewModel.loadAdminLicenses() }
}
