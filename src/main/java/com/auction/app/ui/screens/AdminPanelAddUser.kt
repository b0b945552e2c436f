/*
 * Sends the add-user form, held in four Compose states, to the view model, then empties every
 * field for the next entry.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.viewmodel.StockViewModel

/** 新增用户按钮 */
internal class AdminPanelAddUser(private val viewModel: StockViewModel, private val inputPhoneState: MutableState<String>, private val inputPasswordState: MutableState<String>, private val inputExpiryState: MutableState<String>, private val inputViewsState: MutableState<Set<String>>) : Function0<Unit> {
    override operator fun invoke() {
        // Only an 11-character phone and a non-empty password are sent; otherwise the click does
        // nothing and the fields keep their text.
        if (inputPhoneState.value.length == 11 && inputPasswordState.value.length > 0) {
            viewModel.adminAddUser(inputPhoneState.value, inputPasswordState.value, inputExpiryState.value, inputViewsState.value.toList())
            inputPhoneState.value = ""
            inputPasswordState.value = ""
            inputExpiryState.value = ""
            inputViewsState.value = emptySet()
        }
    }
}
