/*
 * Asks the admin API for a new license for a phone, label and expiry in a coroutine; success posts
 * a message and reloads licenses, failure reports the exception message.
 */
package com.auction.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun StockViewModel.adminNewLicense(phone: String, label: String, expiry: String) {
    viewModelScope.launch {
        ApiClient.adminNewLicense(phone, label, expiry)
            .onSuccess {
                _uiState.update { it.copy(adminMsg = "授权码已生成") }
                loadAdminLicenses()
            }
            .onFailure { e -> _uiState.update { it.copy(adminMsg = "生成授权码失败: ${e.message}") } }
    }
}
