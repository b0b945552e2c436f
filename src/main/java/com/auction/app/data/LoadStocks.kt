/*
 * Loads the stocks for one date in a single request, logs the date and the parsed count, and
 * numbers entries from 1 in array order.
 */
package com.auction.app.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 单次 GET /api/load，序号从 1 开始
suspend fun ApiClient.loadStocks(date: String): Result<List<StockItem>> = withContext(Dispatchers.IO) {
    try {
        Log.d("AuctionAPI", "loadStocks() date=$date")
        val resp = JSONObject(ApiClient.get("/api/load?date=$date"))
        // A false success flag throws, so callers get a failure rather than an empty list.
        if (!resp.optBoolean("success", false)) throw Exception("加载失败")
        val arr = resp.getJSONArray("stocks")
        val list = mutableListOf<StockItem>()
        for (i in 0 until arr.length()) list += ApiClient.parseStockItem(arr.getJSONObject(i), i + 1)
        Log.d("AuctionAPI", "loadStocks() parsed ${list.size} stocks")
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
