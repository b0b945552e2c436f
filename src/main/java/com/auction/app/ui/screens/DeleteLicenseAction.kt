/*
 * Wraps deleting one license, keyed by its token, as a no-argument function that can serve as a
 * click handler.
 */
package com.auction.app.ui.screens

import com.auction.app.data.ApiClient
import com.auction.app.viewmodel.StockViewModel

internal class DeleteLicenseAction(
    private val viewModel: StockViewModel,
    private val lic: ApiClient.LicenseEntry
) : () -> Unit {
    override fun invoke() {
        viewModel.adminDeleteLicense(lic.token)
    }
}
