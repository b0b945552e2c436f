/*
 * Fetches /api/date via ApiClient.get on the IO dispatcher. Any transport or JSON parse exception
 * becomes a failed Result.
 */
package com.auction.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// GET /api/date，返回原始 JSON
suspend fun ApiClient.getDateInfo(): Result<JSONObject> = withContext(Dispatchers.IO) {
    try {
        Result.success(JSONObject(ApiClient.get("/api/date")))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
