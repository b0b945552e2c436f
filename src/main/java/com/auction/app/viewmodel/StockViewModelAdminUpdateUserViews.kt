/*
 * Sends a user's permitted view labels to the server, then shows them in adminMsg and reloads
 * users; a failure shows the error message instead.
 */
package com.auction.app.viewmodel

import com.auction.app.data.ApiClient
import kotlinx.coroutines.flow.update

internal suspend fun StockViewModel.adminUpdateUserViews(phone: String, views: List<String>) {
    ApiClient.adminUpdateUser(phone, views = views)
        .onSuccess {
            // Labels are joined with slashes; for example, A and B give A/B, and an empty list
            // shows （无）.
            val viewsText = views.joinToString("/").ifEmpty { "（无）" }
            _uiState.update { s ->
                s.copy(adminMsg = "$phone 标签权限已更新: $viewsText")
            }
            loadAdminUsers()
        }
        .onFailure { e ->
            _uiState.update { s -> s.copy(adminMsg = "更新标签权限失败: ${e.message}") }
        }
}
