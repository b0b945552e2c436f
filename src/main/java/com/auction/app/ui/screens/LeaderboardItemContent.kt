package com.auction.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.auction.app.data.ApiClient

/**
 * itemContent callback for itemsIndexed() in LeaderboardCards — renders one LeaderboardCard with a 1-based rank.
 */
class LeaderboardItemContent(
    private val items: List<Any?>,
    private val data: ApiClient.LeaderboardData,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a List, or this cast throws ClassCastException.
        val row = items[index] as List<ApiClient.LbCell>
        // The rank is 1-based, so index 0 shows as rank 1.
        LeaderboardCard(row, data.columns, index + 1)
    }
}
