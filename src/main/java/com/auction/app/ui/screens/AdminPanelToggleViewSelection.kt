/*
 * Flips one view's id in the views dialog selection: present ids are removed, absent ones added,
 * and the new set replaces the old state value.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.data.ApiClient

internal class AdminPanelToggleViewSelection(private val v: ApiClient.ViewEntry, private val viewsDialogSelState: MutableState<Set<String>>) : Function0<Unit> {
    override operator fun invoke() {
        viewsDialogSelState.value =
            if (viewsDialogSelState.value.contains(v.id)) viewsDialogSelState.value - v.id else viewsDialogSelState.value + v.id
    }
}
