/*
 * Closes the license dialog by setting its shared visibility state to false.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AdminPanelCloseLicDialog(private val showLicDialogState: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showLicDialogState.value = false
    }
}
