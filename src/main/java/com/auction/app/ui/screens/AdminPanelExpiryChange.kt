/*
 * Text-field change handler that copies each new expiry text into the shared expiry state without
 * validation.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AdminPanelExpiryChange(private val inputExpiryState: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        inputExpiryState.value = it
    }
}
