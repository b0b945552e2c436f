/*
 * Applies the admin views dialog: the chosen user and selected views go to the view model, and
 * then the dialog is closed.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.viewmodel.StockViewModel

/**
 * onClick lambda in AdminPanel.
 * Calls viewModel.adminUpdateUserViews(viewsDialogUser, viewsDialogSel.toList()), then sets showViewsDialog = false.
 */
internal class AdminUpdateUserViewsAction(
    private val viewModel: StockViewModel,
    private val viewsDialogUser: MutableState<String>,
    private val viewsDialogSel: MutableState<Set<String>>,

    private val showViewsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.adminUpdateUserViews(viewsDialogUser.value, viewsDialogSel.value.toList())
        // The dialog closes only after adminUpdateUserViews returns; if that call throws, this
        // line is skipped and the dialog stays open.
        showViewsDialog.value = false
    }
}
