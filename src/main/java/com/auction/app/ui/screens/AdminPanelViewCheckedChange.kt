/*
 * Checkbox handler for the views dialog: follows the checkbox's new value rather than flipping, so
 * adding a present id or removing an absent one leaves the set unchanged.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.data.ApiClient

/** 页面复选框 → viewsDialogSel += / -= id */
internal class AdminPanelViewCheckedChange(private val v: ApiClient.ViewEntry, private val viewsDialogSelState: MutableState<Set<String>>) : Function1<Boolean, Unit> {
    override operator fun invoke(checked: Boolean) {
        viewsDialogSelState.value =
            if (checked) viewsDialogSelState.value + v.id else viewsDialogSelState.value - v.id
    }
}
