/*
 * Fetches intraday charts for a date and parses each code's object with parseChartData into a map
 * that keeps the response's key order.
 */
package com.auction.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// GET /api/minichart，按代码解析各自的分时图数据
suspend fun ApiClient.loadMiniCharts(date: String): Result<Map<String, ChartData>> = withContext(Dispatchers.IO) {
    try {
        val resp = JSONObject(ApiClient.get("/api/minichart?date=$date"))
        if (!resp.optBoolean("success", false)) throw Exception("分时图加载失败")
        val d = resp.getJSONObject("data")
        val m = linkedMapOf<String, ChartData>()
        // A non-object value under any code throws and fails the whole call.
        for (code in d.keys()) m[code] = ApiClient.parseChartData(d.getJSONObject(code))
        Result.success(m)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
