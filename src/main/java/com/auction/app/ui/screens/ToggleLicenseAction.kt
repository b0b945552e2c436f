/*
 * Wraps toggling one license's active state, keyed by its token, as a no-argument function that
 * can serve as a click handler.
 */
package com.auction.app.ui.screens

import com.auction.app.data.ApiClient
import com.auction.app.viewmodel.StockViewModel

internal class ToggleLicenseAction(
    private val viewModel: StockViewModel,
    private val lic: ApiClient.LicenseEntry
) : () -> Unit {
    override fun invoke() {
        viewModel.adminToggleLicense(lic.token)
    }
}
