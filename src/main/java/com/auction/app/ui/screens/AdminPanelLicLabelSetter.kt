/*
 * Wraps a MutableState<String> in a String-to-Unit function object; invoking it overwrites the
 * state's value with the argument.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

private fun setAdminPanelLicLabel(licLabel: MutableState<String>, newValue: String) {
    licLabel.value = newValue
}

private class AdminPanelLicLabelSetter(private val licLabel: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(it: String) = setAdminPanelLicLabel(licLabel, it)
}
