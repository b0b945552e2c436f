/*
 * Queries /api/auth/whoami and wraps the user, admin flag and view ids into ApiClient.Whoami.
 * Unlike loadViews it checks no "success" flag, so any parseable object succeeds, with defaults
 * for missing keys.
 */
package com.auction.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 登录态体检(/api/auth/whoami)。返回当前用户(user)、可见视图(views)与是否管理员(is_admin)。 */
suspend fun ApiClient.whoami(): Result<ApiClient.Whoami> = withContext(Dispatchers.IO) {
    try {
        val body = getAllowError("/api/auth/whoami")
        val json = JSONObject(body)
        val arr = json.optJSONArray("views")
        // A missing array gives an empty list.
        val views = if (arr != null) (0 until arr.length()).map { arr.optString(it, "") } else emptyList()
        Result.success(ApiClient.Whoami(
            user = json.optString("user", ""),
            isAdmin = json.optBoolean("is_admin", false),
            views = views
        ))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
