/*
 * Fetches the view list from /api/views on the IO dispatcher and parses each JSON entry into an
 * ApiClient.ViewEntry, filling in defaults for missing fields. A non-empty result is passed to
 * ApiClient.applyViews before it is returned. Any exception, including malformed JSON, becomes a
 * failed Result.
 */
package com.auction.app.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 从后端拉「标签清单」(/api/views)，解析为 ViewEntry 列表。 */
suspend fun ApiClient.loadViews(): Result<List<ApiClient.ViewEntry>> = withContext(Dispatchers.IO) {
    try {
        Log.d("AuctionAPI", "loadViews() 拉取标签清单")
        val body = getAllowError("/api/views")
        val json = JSONObject(body)
        // A missing "success" key counts as failure.
        if (!json.optBoolean("success", false)) {
            Result.failure(Exception("标签清单加载失败"))
        } else {
            // return@withContext leaves the whole block, so a missing "views" array fails, while
            // an empty array succeeds with an empty list.
            val arr = json.optJSONArray("views") ?: return@withContext Result.failure(Exception("标签清单为空"))
            val list = mutableListOf<ApiClient.ViewEntry>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that lack a non-empty id, are skipped silently.
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id", "")
                if (id.isEmpty()) continue
                val w = o.optJSONArray("win")
                // win always holds exactly two strings; for example ["a"] has length 1 and becomes
                // ["", ""], and elements after the second are ignored.
                val win = if (w != null && w.length() >= 2) listOf(w.optString(0, ""), w.optString(1, "")) else listOf("", "")
                // label falls back to the id.
                list.add(ApiClient.ViewEntry(
                    id = id,
                    label = o.optString("label", id),
                    api = o.optString("api", ""),
                    gated = o.optBoolean("gated", false),
                    sort = o.optString("sort", ""),
                    win = win,
                    fixed = o.optBoolean("fixed", false),
                    open = o.optBoolean("open", false)
                ))
            }
            // 清单非空时应用到 ApiClient
            if (list.isNotEmpty()) ApiClient.applyViews(list)
            // An empty list is still returned as success, but applyViews is not called for it.
            Result.success(list)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
