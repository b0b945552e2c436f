/*
 * Removes the ban on a phone with an admin DELETE request. A false or missing success flag becomes
 * a failure carrying the server's error text.
 */
package com.auction.app.data

import android.net.Uri
import org.json.JSONObject

internal fun unbanUserRequest(phone: String): Result<Unit> = try {
    val resp = ApiClient.deleteReq("/api/admin/bans/" + Uri.encode(phone))
    val json = JSONObject(resp)
    if (json.optBoolean("success", false)) {
        Result.success(Unit)
    } else {
        Result.failure(Exception(json.optString("error", "解封失败")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
