/*
 * Backs a license dialog on the stock list screen with one-line read and write helpers over
 * Compose MutableState values, plus a routine that opens the dialog and fills it from the view
 * model. openLicenseDialog first sets the target user, clears the token, puts in-progress text in
 * the info line, and raises the loading and open flags. It then asks the view model to reload
 * admin licenses and to fetch this user's license. The fetch callback clears the loading flag and
 * writes either the token with an expiry, usage and status summary, or placeholder text when no
 * license is returned.
 */
package com.auction.app.ui.screens

import androidx.compose.runtime.MutableState
import com.auction.app.viewmodel.StockViewModel

/**
 * Each helper below reads or writes a single MutableState value, so a write recomposes any
 * composable that reads that state.
 */
private fun readText25(state: MutableState<String>): String = state.value

private fun readText28(state: MutableState<String>): String = state.value

private fun readText31(state: MutableState<String>): String = state.value

private fun readFlag34(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag35(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun readText37(state: MutableState<String>): String = state.value

private fun readText40(state: MutableState<String>): String = state.value

private fun readText43(state: MutableState<String>): String = state.value

private fun readSet48(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag51(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag52(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun readText54(state: MutableState<String>): String = state.value

private fun readSet57(state: MutableState<Set<String>>): Set<String> = state.value

private fun readText60(state: MutableState<String>): String = state.value

private fun readText63(state: MutableState<String>): String = state.value

private fun readText66(state: MutableState<String>): String = state.value

private fun readFlag69(state: MutableState<Boolean>): Boolean = state.value

private fun setLicenseDialogOpen(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun readText72(state: MutableState<String>): String = state.value

private fun readText75(state: MutableState<String>): String = state.value

private fun readText78(state: MutableState<String>): String = state.value

private fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

private fun setLicenseLoading(state: MutableState<Boolean>, value: Boolean) {
state.value = value
}

private fun openLicenseDialog(
viewModel: StockViewModel,
licenseTarget: MutableState<String>,
licenseToken: MutableState<String>,
licenseInfo: MutableState<String>,
licenseLoading: MutableState<Boolean>,
showLicenseDialog: MutableState<Boolean>,
userId: String,
) {
setLicenseTarget(licenseTarget, userId)
setLicenseToken(licenseToken, "")
setLicenseInfo(licenseInfo, "查询中...")
// Loading stays true until the fetch callback runs, and the callback clears it first on both the
// found and the missing path.
setLicenseLoading(licenseLoading, true)
setLicenseDialogOpen(showLicenseDialog, true)
viewModel.loadAdminLicenses()
viewModel.fetchLicense(userId) { result ->
setLicenseLoading(licenseLoading, false)
if (result != null) {
setLicenseToken(licenseToken, result.token)
// Because expiry goes through formatLicenseExpiry, an empty or "0" value is shown as the permanent
// label instead of as a date.
val expiry = formatLicenseExpiry(result.expiresAt)
setLicenseInfo(licenseInfo, buildString {
append("到期: "); append(expiry)
append(" | 使用: "); append(result.requestCount); append("次")
append(" | "); append(if (result.isActive) "启用中" else "已停用")
})
} else {
setLicenseToken(licenseToken, "(未生成)")
setLicenseInfo(licenseInfo, "无授权码，可点击「重置生成」")
}
}
}

// An empty or "0" expiry means the license never expires.
private fun formatLicenseExpiry(expiresAt: String): String =
if (expiresAt.isEmpty() || expiresAt == "0") "永久" else expiresAt
