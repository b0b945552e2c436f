/*
 * Fetches the user list, failing with the server's error unless success is true, and maps each
 * element to a UserEntry with defaults for absent fields.
 */
package com.auction.app.data

import org.json.JSONObject

/** 用户列表。 */
suspend fun adminListUsers(): Result<List<ApiClient.UserEntry>> = try {
    val r = JSONObject(ApiClient.get("/api/admin/users"))
    if (!r.optBoolean("success", false))
        throw Exception(r.optString("error", "获取用户列表失败"))
    val arr = r.getJSONArray("users")
    val list = ArrayList<ApiClient.UserEntry>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // An absent views array gives an empty list; null or non-string elements become empty
        // strings.
        val views = o.optJSONArray("views")?.let { a ->
            (0 until a.length()).map { a.optString(it, "") }
        } ?: emptyList()
        list.add(ApiClient.UserEntry(
            phone = o.optString("phone", ""),
            password = o.optString("password", ""),
            expiry = o.optString("expiry", ""),
            banned = o.optBoolean("banned", false),
            banRemainMin = o.optInt("ban_remain_min", 0),
            views = views,
            viewsSet = o.optBoolean("views_set", true)))
    }
    Result.success(list)
} catch (e: Exception) { Result.failure(e) }
