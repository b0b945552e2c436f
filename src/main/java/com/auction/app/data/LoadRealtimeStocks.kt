/*
 * Fetches the realtime stock list and parses each entry with parseStockItem, numbering them 1, 2,
 * 3 in array order.
 */
package com.auction.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// GET /api/stocks，序号从 1 开始
suspend fun ApiClient.loadRealtimeStocks(): Result<List<StockItem>> = withContext(Dispatchers.IO) {
    try {
        // There is no success check here. A missing stocks array throws and becomes a failure.
        val arr = JSONObject(ApiClient.get("/api/stocks")).getJSONArray("stocks")
        val rows = mutableListOf<StockItem>()
        for (i in 0 until arr.length()) rows += ApiClient.parseStockItem(arr.getJSONObject(i), i + 1)
        Result.success(rows)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
