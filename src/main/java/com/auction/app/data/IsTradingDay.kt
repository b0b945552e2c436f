/*
 * Reads the trading-day flag from /api/date, fetched through getAllowError rather than get.
 */
package com.auction.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// GET /api/date，读取 is_trading_day（缺省 false）
suspend fun ApiClient.isTradingDay(): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        val dateInfo = JSONObject(ApiClient.getAllowError("/api/date"))
        // A missing field yields false rather than a failure.
        Result.success(dateInfo.optBoolean("is_trading_day", false))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
