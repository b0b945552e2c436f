/*
 * Add-user checkbox handler: a check adds the view id to the selected set and an uncheck removes
 * it, writing a new set so Compose recomposes.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.data.ApiClient

internal class AdminPanelInputViewChecked(private val v: ApiClient.ViewEntry, private val inputViewsState: MutableState<Set<String>>) : Function1<Boolean, Unit> {
    override operator fun invoke(checked: Boolean) {
        inputViewsState.value =
            if (checked) inputViewsState.value + v.id else inputViewsState.value - v.id
    }
}
