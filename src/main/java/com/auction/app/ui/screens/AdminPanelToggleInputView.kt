/*
 * Click handler for an add-user view row: flips whether this view's id is in the selected set,
 * removing it if present and adding it otherwise.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.data.ApiClient

/** 新增用户 Checkbox：toggle inputViews set */
internal class AdminPanelToggleInputView(private val v: ApiClient.ViewEntry, private val inputViewsState: MutableState<Set<String>>) : Function0<Unit> {
    override operator fun invoke() {
        inputViewsState.value =
            if (inputViewsState.value.contains(v.id)) inputViewsState.value - v.id else inputViewsState.value + v.id
    }
}
