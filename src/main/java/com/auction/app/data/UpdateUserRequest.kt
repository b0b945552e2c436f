/*
 * Sends a partial update of a user's password, expiry and views as a JSON PUT to the admin
 * endpoint.
 */
package com.auction.app.data

import org.json.JSONArray
import org.json.JSONObject

internal fun updateUserRequest(
    password: String?,
    expiry: String?,
    views: List<String>?,
    phone: String
): Result<Unit> = try {
    // Null arguments are omitted from the body, so the request carries only the fields to change.
    // An empty views list is still sent, as an empty array.
    val body = JSONObject().apply {
        if (password != null) put("password", password)
        if (expiry != null) put("expiry", expiry)
        if (views != null) put("views", JSONArray(views))
    }.toString()
    val resp = ApiClient.putJson("/api/admin/users/$phone", body)
    val json = JSONObject(resp)
    if (json.optBoolean("success", false)) {
        Result.success(Unit)
    } else {
        Result.failure(Exception(json.optString("error", "更新用户失败")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
