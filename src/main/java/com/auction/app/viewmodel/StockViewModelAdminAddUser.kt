/*
 * Adds a user through the admin API on the view model's coroutine scope, storing the result and a
 * message in the shared UI state.
 */
package com.auction.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun StockViewModel.adminAddUser(
    phone: String, password: String,
    expiry: String, views: List<String>,
) {
    viewModelScope.launch {
        ApiClient.adminAddUser(phone, password, expiry, views)
            .onSuccess { result ->
                _uiState.update {
                    it.copy(
                        addUserResult = result,
                        adminMsg = "用户 $phone 添加成功，授权码已自动生成",
                    )
                }
                // Both admin lists are reloaded, since the success message says a license was
                // generated too.
                loadAdminUsers()
                loadAdminLicenses()
            }
            .onFailure { e -> _uiState.update { it.copy(adminMsg = "添加失败: ${e.message}") } }
    }
}
