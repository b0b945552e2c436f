/*
 * Asks the server to unban a phone number and reports success or the error through adminMsg in the
 * UI state.
 */
package com.auction.app.viewmodel

import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update

internal suspend fun StockViewModel.adminUnbanUser(phone: String) {
    ApiClient.adminUnbanUser(phone)
        .onSuccess {
            _uiState.update { s ->
                s.copy(adminMsg = "用户 $phone 已解封")
            }
            // After success, both the ban list and the user list are reloaded.
            loadAdminBans(); loadAdminUsers()
        }
        .onFailure { e ->
            _uiState.update { s -> s.copy(adminMsg = "解封失败: ${e.message}") }
        }
}
