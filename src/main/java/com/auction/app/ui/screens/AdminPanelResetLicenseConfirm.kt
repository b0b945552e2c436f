/*
 * Confirm button of the license dialog: requests a license reset for the dialog's user through the
 * view model and then hides the dialog.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.viewmodel.StockViewModel

internal class AdminPanelResetLicenseConfirm(private val viewModel: StockViewModel, private val licDialogLoadingState: MutableState<Boolean>, private val licDialogUserState: MutableState<String>, private val showLicDialogState: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        // Ignored while loading, so the dialog stays open.
        if (!licDialogLoadingState.value) {
            viewModel.adminResetLicense(licDialogUserState.value, "", "")
            showLicDialogState.value = false
        }
    }
}
