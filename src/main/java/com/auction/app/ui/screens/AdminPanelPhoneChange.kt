/*
 * Phone field handler that stores each new text as-is; its length is checked later by the add-user
 * submit handler.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AdminPanelPhoneChange(private val inputPhoneState: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        inputPhoneState.value = it
    }
}
