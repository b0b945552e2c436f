/*
 * Calls StockViewModel.generateRandomPassword with 8 and writes its result into the password
 * field, replacing any typed text.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.viewmodel.StockViewModel

internal class AdminPanelGeneratePassword(private val inputPasswordState: MutableState<String>) : Function0<Unit> {
    override operator fun invoke() {
        inputPasswordState.value =
            StockViewModel.generateRandomPassword(8)
    }
}
