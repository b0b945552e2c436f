/*
 * Deletes a license by token through the admin delete endpoint and maps the reply's success flag
 * to a Result.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

/** 删除授权码。 */
suspend fun adminDeleteLicense(token: String): Result<Unit> = try {
    // The token is URL-encoded because it travels as a query parameter.
    val r = JSONObject(ApiClient.deleteReq("/api/admin/license/delete?token=${Uri.encode(token)}"))
    if (r.optBoolean("success", false)) Result.success(Unit)
    else Result.failure(Exception(r.optString("error", "删除授权码失败")))
} catch (e: Exception) { Result.failure(e) }
