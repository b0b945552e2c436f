/*
 * Asks the admin endpoint to reset the license for a phone and returns the new token.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

internal fun resetLicenseRequest(phone: String, label: String, expiry: String): Result<String> = try {
    val path = buildString {
        append("/api/admin/license/reset?phone=")
        append(Uri.encode(phone))
        // An empty label or expiry is left out of the query rather than sent blank.
        if (label.isNotEmpty()) {
            append("&label=")
            append(Uri.encode(label))
        }
        if (expiry.isNotEmpty()) {
            append("&expiry=")
            append(Uri.encode(expiry))
        }
    }
    val resp = ApiClient.postQuery(path)
    val json = JSONObject(resp)
    if (json.optBoolean("success", false)) {
        // A success reply that lacks a token yields an empty string, not a failure.
        Result.success(json.optString("token", ""))
    } else {
        Result.failure(Exception(json.optString("error", "重置授权码失败")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
