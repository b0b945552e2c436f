/*
 * Deletes one user by phone and maps the reply's success flag to a Result; exceptions become
 * failures.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

/** 删除用户。 */
suspend fun adminDeleteUser(phone: String): Result<Unit> = try {
    // The phone is encoded so it forms one path segment.
    val r = JSONObject(ApiClient.deleteReq("/api/admin/users/${Uri.encode(phone)}"))
    if (r.optBoolean("success", false)) Result.success(Unit)
    else Result.failure(Exception(r.optString("error", "删除用户失败")))
} catch (e: Exception) { Result.failure(e) }
