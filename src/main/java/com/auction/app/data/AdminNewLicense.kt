/*
 * Asks the server to create a license for a phone with optional label and expiry and returns the
 * new token string.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

/** 生成授权码，返回新卡 token。 */
suspend fun adminNewLicense(phone: String, label: String, expiry: String): Result<String> = try {
    // Empty label or expiry strings omit those parameters, so only phone is always sent.
    val path = "/api/admin/license/new?phone=${Uri.encode(phone)}" +
        (if (label.isNotEmpty()) "&label=${Uri.encode(label)}" else "") +
        (if (expiry.isNotEmpty()) "&expiry=${Uri.encode(expiry)}" else "")
    val r = JSONObject(ApiClient.postQuery(path))
    // A success reply without a token yields an empty string, not a failure.
    if (r.optBoolean("success", false)) Result.success(r.optString("token", ""))
    else Result.failure(Exception(r.optString("error", "生成授权码失败")))
} catch (e: Exception) { Result.failure(e) }
