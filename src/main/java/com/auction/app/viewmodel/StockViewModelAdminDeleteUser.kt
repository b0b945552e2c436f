/*
 * Deletes a user by phone in a coroutine; success sets a message naming the phone and reloads
 * users, while failure sets a message with the error text.
 */
package com.auction.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun StockViewModel.adminDeleteUser(phone: String) {
    viewModelScope.launch {
        ApiClient.adminDeleteUser(phone)
            .onSuccess {
                _uiState.update { it.copy(adminMsg = "用户 $phone 已删除") }
                loadAdminUsers()
            }
            .onFailure { e -> _uiState.update { it.copy(adminMsg = "删除失败: ${e.message}") } }
    }
}
