/*
 * Text-field change handler that writes each new password text into the shared password state
 * without validation.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AdminPanelPasswordChange(private val inputPasswordState: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        inputPasswordState.value = it
    }
}
