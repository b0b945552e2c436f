/*
 * Posts the phone and password as JSON to /api/auth/login. On success it stores the admin flag and
 * user name on ApiClient, enables auto-login in UserPrefs when an application context exists, and
 * returns the admin flag.
 */
package com.auction.app.data

import android.util.Log
import com.auction.app.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 登录 */
suspend fun ApiClient.login(phone: String, password: String): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        Log.d("AuctionAPI", "login() 提交登录请求")
        val body = JSONObject().apply {
            // The phone value is sent under the "user" key.
            put("user", phone)
            put("password", password)
        }.toString()
        val responseBody = postJson("/api/auth/login", body)
        Log.d("AuctionAPI", "login() 完成")
        val json = JSONObject(responseBody)
        if (json.optBoolean("success", false)) {
            isAdmin = json.optBoolean("is_admin", false)
            // Falls back to the entered phone when the server omits "user".
            currentUser = json.optString("user", phone)

            // 登录成功后允许自动登录
            App.appContext?.let {
                try {
                    // A preference-write error is swallowed, so it cannot turn a successful login
                    // into a failure.
                    UserPrefs.setAutoLoginAllowed(it, true)
                } catch (_: Exception) {}
            }

            Result.success(isAdmin)
        } else {
            // The server's "error" text becomes the exception message.
            Result.failure(Exception(json.optString("error", "登录失败")))
        }
    } catch (e: Exception) {
        // Network and parse errors thrown before the flags are set leave isAdmin and currentUser
        // unchanged.
        Result.failure(e)
    }
}
