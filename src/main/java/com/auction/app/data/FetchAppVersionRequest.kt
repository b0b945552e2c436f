/*
 * Fetches the published APK version manifest and turns it into an AppVersion. A manifest is
 * accepted only when its version_code is positive, ApiClient.verifyManifestSig accepts it and
 * ApiClient.sanitizeUpdateUrl returns a url for it. A thrown exception, such as a body that is not
 * JSON, also becomes a failure.
 */
package com.auction.app.data

import android.util.Log
import org.json.JSONObject

internal fun fetchAppVersionRequest(): Result<ApiClient.AppVersion?> = try {
    val resp = ApiClient.getAllowError("/static/apk_version.json")
    val json = JSONObject(resp)
    val versionCode = json.optInt("version_code", 0)
    // A missing or non-numeric version_code reads as 0, so it is rejected here before the
    // signature is checked.
    if (versionCode <= 0) {
        Result.failure(Exception("版本信息为空"))
    } else if (!ApiClient.verifyManifestSig(json)) {
        Log.w("AuctionAPI", "更新清单签名校验失败，忽略本次更新提示")
        Result.failure(Exception("更新清单校验失败"))
    } else {
        val rawUrl = json.optString("url", "")
        // This return leaves the whole function with a failure when the sanitizer yields null.
        val safeUrl = ApiClient.sanitizeUpdateUrl(rawUrl) ?: return Result.failure(Exception("更新地址不合法"))
        Result.success(
            ApiClient.AppVersion(
                version = json.optString("version", ""),
                versionCode = versionCode,
                url = safeUrl,
                notes = json.optString("notes", ""),
                md5 = json.optString("md5", ""),
                sha256 = json.optString("sha256", ""),
                size = json.optLong("size", 0L),
                force = json.optBoolean("force", false)
            )
        )
    }
} catch (e: Exception) {
    Result.failure(e)
}
