/*
 * Closes the views dialog by setting its shared visibility state to false.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AdminPanelCloseViewsDialog(private val showViewsDialogState: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showViewsDialogState.value = false
    }
}
