/*
 * Renders a leaderboard as a lazy list of cards. LeaderboardCards picks one of four states from
 * the data it is given: loading, error with retry, empty, or the filled list. Each row becomes a
 * card through leaderboardItem, which derives a net-asset string from the row's month series.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.auction.app.data.ApiClient
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.textSecondary

// Leaderboard card: shows a loading state, an error with a retry action,
// an empty state, or the list of rows.

@Composable
private fun LeaderboardCards(
    data: ApiClient.LeaderboardData?,
    loading: Boolean,
    onRetry: () -> Unit
) {
    // Null data means no response yet: a spinner shows while loading is true, otherwise only the
    // placeholder text.
    if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(color = accentBlue)
            else Text("加载中…", color = textSecondary, fontSize = 12.sp)
        }
        return
    }
    // Error is checked before rows, so a response that has both an error and rows shows only the
    // error.
    if (!data.error.isNullOrEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(data.error!!, color = accentPink, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Tapping the retry text only calls onRetry; reloading and the new data must come
                // from the caller.
                Text(
                    "重试",
                    color = accentBlue,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { onRetry() }
                        .padding(6.dp)
                )
            }
        }
        return
    }
    if (data.rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无数据", color = textSecondary, fontSize = 12.sp)
        }
        return
    }

    val rows = data.rows
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The whole list and the index are passed down so each card gets its 1-based position and
        // the total row count.
        itemsIndexed(rows) { i, row ->
            leaderboardItem(rows, data, i)
        }
        // A trailing footer item follows the last row and appears only when rows is non-empty.
        item {
            Text(
                "-- 数据来源同花顺模拟炒股大赛 --",
                color = textSecondary.copy(alpha = 0.6f),
                fontSize = 10.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun leaderboardItem(
    rows: List<ApiClient.LeaderboardRow>,
    data: ApiClient.LeaderboardData,
    i: Int
) {
    val row = rows[i]
    // Builds yesterdayValue plus the step between the third-to-last and second-to-last series
    // points, passed to fmtDecimalOneHalfUp with 1. For example, series [100, 102, 105, 107] gives
    // 105 − 102 = 3, and a yesterdayValue of 5.0 yields 8.0.
    fun computeYesterdayNetAsset(row: ApiClient.LeaderboardRow): String? {
        // With fewer than three points there is no such step, so data.preAssetStr is returned.
        if (row.monthSeries.size < 3) return data.preAssetStr
        val yDelta = row.monthSeries[row.monthSeries.size - 2] - row.monthSeries[row.monthSeries.size - 3]
        val yY = row.yesterdayValue
        // A NaN in either operand also falls back to data.preAssetStr.
        return if (yY.isNaN() || yDelta.isNaN()) data.preAssetStr
        else fmtDecimalOneHalfUp(yY + yDelta, 1)
    }

    // totalProfit and yesterdayTotalYield are always passed as null here.
    LeaderboardCard(
        name = row.broker,
        yesterdayYield = row.yesterdayStr,
        totalYield = row.monthStr,
        netAsset = computeYesterdayNetAsset(row),
        totalProfit = null,
        todayChange = row.today,
        yesterdayTotalYield = null,
        yesterdayValue = row.yesterdayValue,
        todayValue = row.todayValue,
        chartSeries = row.monthSeries,
        index = i + 1,
        totalCount = rows.size
    )
}
