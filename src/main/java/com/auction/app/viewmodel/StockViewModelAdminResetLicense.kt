/*
 * Resets a phone's license with a new label and expiry through the admin API in a coroutine; only
 * success refreshes the license list, and failure just sets an error message.
 */
package com.auction.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun StockViewModel.adminResetLicense(phone: String, label: String, expiry: String) {
    viewModelScope.launch {
        ApiClient.adminResetLicense(phone, label, expiry)
            .onSuccess {
                _uiState.update { it.copy(adminMsg = "用户 $phone 授权码已重置") }
                loadAdminLicenses()
            }
            .onFailure { e -> _uiState.update { it.copy(adminMsg = "重置授权码失败: ${e.message}") } }
    }
}
