/*
 * Deletes a license by token on the view model's scope, reports the outcome through the adminMsg
 * field of the UI state, and reloads licenses only on success.
 */
package com.auction.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun StockViewModel.adminDeleteLicense(token: String) {
    viewModelScope.launch {
        ApiClient.adminDeleteLicense(token)
            .onSuccess {
                _uiState.update { it.copy(adminMsg = "授权码已删除") }
                loadAdminLicenses()
            }
            .onFailure { e -> _uiState.update { it.copy(adminMsg = "删除授权码失败: ${e.message}") } }
    }
}
