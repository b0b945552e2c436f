/*
 * Fetches the ban list, failing with the server's error unless success is true, and builds one
 * BanEntry per array element.
 */
package com.auction.app.data

import org.json.JSONObject

/** 封禁列表。 */
suspend fun adminListBans(): Result<List<ApiClient.BanEntry>> = try {
    val r = JSONObject(ApiClient.get("/api/admin/bans"))
    if (!r.optBoolean("success", false))
        throw Exception(r.optString("error", "获取封禁列表失败"))
    // A missing bans array throws, which the catch turns into a failure.
    val arr = r.getJSONArray("bans")
    val list = ArrayList<ApiClient.BanEntry>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Missing fields become an empty phone or zero minutes.
        list.add(ApiClient.BanEntry(o.optString("phone", ""), o.optInt("remain_min", 0)))
    }
    Result.success(list)
} catch (e: Exception) { Result.failure(e) }
