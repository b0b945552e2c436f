/*
 * Flips a license's enabled state by token in a coroutine, then reloads the license list on
 * success.
 */
package com.auction.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun StockViewModel.adminToggleLicense(token: String) {
    viewModelScope.launch {
        ApiClient.adminToggleLicense(token)
            .onSuccess { isActive ->
                _uiState.update {
                    // The Boolean success value picks the message: true gives the enabled text,
                    // false the disabled text.
                    it.copy(adminMsg = if (isActive) "授权码已启用" else "授权码已停用")
                }
                loadAdminLicenses()
            }
            .onFailure { e -> _uiState.update { it.copy(adminMsg = "切换失败: ${e.message}") } }
    }
}
