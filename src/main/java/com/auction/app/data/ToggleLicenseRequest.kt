/*
 * Flips the active state of a license token through the admin endpoint and returns the resulting
 * state.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

internal fun toggleLicenseRequest(token: String): Result<Boolean> = try {
    val resp = ApiClient.postQuery("/api/admin/license/toggle?token=" + Uri.encode(token))
    val json = JSONObject(resp)
    if (json.optBoolean("success", false)) {
        // If the reply omits is_active, the token is reported as active.
        Result.success(json.optBoolean("is_active", true))
    } else {
        Result.failure(Exception(json.optString("error", "切换授权码状态失败")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
