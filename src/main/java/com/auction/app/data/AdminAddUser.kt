/*
 * Sends the new user's phone, password, expiry and optional views as JSON to the admin users
 * endpoint, returning a Result; thrown exceptions, including unparseable replies, become failures.
 */
package com.auction.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 新增用户，返回 AddUserResult。 */
suspend fun adminAddUser(
    phone: String, password: String, expiry: String?, views: List<String>?
): Result<ApiClient.AddUserResult> = try {
    val body = JSONObject().apply {
        // In org.json, put with a null expiry drops the key rather than sending null.
        put("phone", phone); put("password", password); put("expiry", expiry)
        // A null views list is left out, but an empty one is sent as [].
        if (views != null) put("views", JSONArray(views))
    }
    val resp = JSONObject(ApiClient.postJson("/api/admin/users", body.toString()))
    if (resp.optBoolean("success", false)) {
        Result.success(ApiClient.AddUserResult(
            phone = phone, password = password, expiry = expiry.orEmpty(),
            token = resp.optString("token", "")))
    } else {
        Result.failure(Exception(resp.optString("error", "添加用户失败")))
    }
} catch (e: Exception) { Result.failure(e) }
