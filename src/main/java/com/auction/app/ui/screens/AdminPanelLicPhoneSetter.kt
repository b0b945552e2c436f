/*
 * Wraps a MutableState<String> in a String-to-Unit function object; invoking it overwrites the
 * state's value with the argument.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState

private fun setAdminPanelLicPhone(licPhone: MutableState<String>, newValue: String) {
    licPhone.value = newValue
}

private class AdminPanelLicPhoneSetter(private val licPhone: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(it: String) = setAdminPanelLicPhone(licPhone, it)
}
