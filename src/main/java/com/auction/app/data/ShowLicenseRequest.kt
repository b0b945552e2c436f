/*
 * Fetches the license entry for a phone from the admin endpoint. When success is true,
 * ApiClient.parseLicenseEntry decodes it; otherwise the call fails with the server's error text.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

internal fun showLicenseRequest(phone: String): Result<ApiClient.LicenseEntry?> = try {
    val resp = ApiClient.get("/api/admin/license/show?phone=" + Uri.encode(phone))
    val json = JSONObject(resp)
    if (json.optBoolean("success", false)) {
        Result.success(ApiClient.parseLicenseEntry(json))
    } else {
        Result.failure(Exception(json.optString("error", "获取授权码失败")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
