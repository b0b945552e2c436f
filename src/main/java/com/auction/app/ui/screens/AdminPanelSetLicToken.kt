/*
 * Text-field handler that stores each typed license token in the dialog's token state as-is.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

/** 输入 Token */
internal class AdminPanelSetLicToken(private val licDialogTokenState: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        licDialogTokenState.value = it
    }
}
