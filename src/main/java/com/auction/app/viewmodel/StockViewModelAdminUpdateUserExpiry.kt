/*
 * Sends a new expiry string for a user to the server and reports the result through adminMsg,
 * reloading users only when the call succeeds.
 */
package com.auction.app.viewmodel

import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update

internal suspend fun StockViewModel.adminUpdateUserExpiry(phone: String, expiry: String) {
    // Null goes in the second, password position, so only the expiry is supplied.
    ApiClient.adminUpdateUser(phone, null, expiry = expiry)
        .onSuccess {
            _uiState.update { s ->
                s.copy(adminMsg = "用户 $phone 过期时间已更新")
            }
            loadAdminUsers()
        }
        .onFailure { e ->
            _uiState.update { s -> s.copy(adminMsg = "更新失败: ${e.message}") }
        }
}
