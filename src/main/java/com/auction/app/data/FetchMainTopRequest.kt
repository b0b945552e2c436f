/*
 * Loads the stock list for a date and returns the n highest-scoring picks.
 */
package com.auction.app.data

import org.json.JSONObject

internal fun fetchMainTopRequest(date: String, n: Int): Result<List<ApiClient.TopPick>> = try {
    val resp = ApiClient.getAllowError("/api/load?date=" + date)
    val json = JSONObject(resp)
    val stocks = json.optJSONArray("stocks")
    // A response without a stocks array counts as success with no picks, not as an error.
    if (stocks == null) {
        Result.success(emptyList())
    } else {
        val results = (0 until stocks.length()).mapNotNull { i ->
            val s = stocks.optJSONObject(i) ?: return@mapNotNull null
            val scoreStr = s.optString("_score", "")
            // Entries whose _score is missing, blank or not a number are dropped rather than
            // scored as zero. For example, scores "3.5", "" and "7" keep two picks, ordered 7 then
            // 3.5.
            val score = scoreStr.trim().toDoubleOrNull() ?: return@mapNotNull null
            ApiClient.TopPick(
                code = s.optString("代码", ""),
                name = s.optString("名称", ""),
                score = score,
                auctionChange = s.optDouble("竞价涨幅%", 0.0)
            )
        }.sortedByDescending { it.score }.take(n)
        // If fewer entries than n remain, all of them are returned, and an n of zero or less gives
        // an empty list.
        Result.success(results)
    }
} catch (e: Exception) {
    Result.failure(e)
}
