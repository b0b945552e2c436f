/*
 * Sends a new password for the given phone to the server and reports the result through adminMsg,
 * reloading the user list only after success.
 */
package com.auction.app.viewmodel

import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update

internal suspend fun StockViewModel.adminUpdateUser(phone: String, password: String) {
    ApiClient.adminUpdateUser(phone, password = password)
        .onSuccess {
            _uiState.update { s ->
                s.copy(adminMsg = "用户 $phone 密码已更新")
            }
            // Only the user list is refreshed.
            loadAdminUsers()
        }
        .onFailure { e ->
            _uiState.update { s -> s.copy(adminMsg = "更新失败: ${e.message}") }
        }
}
