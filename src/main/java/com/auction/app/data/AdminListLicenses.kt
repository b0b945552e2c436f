/*
 * Fetches the license list and delegates parsing of each element to parseLicenseEntry, failing
 * with the server's error unless success is true.
 */
package com.auction.app.data

import org.json.JSONObject

/** 授权码管理列表。 */
suspend fun adminListLicenses(): Result<List<ApiClient.LicenseEntry>> = try {
    val r = JSONObject(ApiClient.get("/api/admin/licenses"))
    if (!r.optBoolean("success", false))
        throw Exception(r.optString("error", "获取授权码列表失败"))
    // If the licenses array is absent, getJSONArray throws and the call fails.
    val arr = r.getJSONArray("licenses")
    val list = ArrayList<ApiClient.LicenseEntry>()
    for (i in 0 until arr.length()) list.add(ApiClient.parseLicenseEntry(arr.getJSONObject(i)))
    Result.success(list)
} catch (e: Exception) { Result.failure(e) }
