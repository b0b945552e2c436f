/*
 * Runs loadLeaderboard on the IO dispatcher and turns its data into ViewReady, where ready is true
 * only when error is null. A failed Result passes through map unchanged.
 */
package com.auction.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 由 loadLeaderboard(view, date) 的结果映射出 ViewReady，字段一一对应；失败原样传出
suspend fun ApiClient.fetchViewReady(view: String, date: String): Result<ApiClient.ViewReady> =
    withContext(Dispatchers.IO) {
        ApiClient.loadLeaderboard(view, date).map { ld ->
            ApiClient.ViewReady(
                ready = ld.error == null,
                columns = ld.columns,
                rows = ld.rows,
                needLogin = ld.needLogin,
            )
        }
    }
