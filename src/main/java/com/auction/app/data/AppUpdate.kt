/*
 * Groups update helpers: reading the installed version, opening a download URL only after checking
 * it, and battery-optimization and notification-permission checks. Each method that takes a
 * Context catches its own exceptions and logs or returns a fallback instead of throwing.
 * requestBatteryUnrestricted first consults isBatteryUnrestricted, and falls back to
 * openAppSettings when the system request screen cannot be started.
 */
package com.auction.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import java.net.URL

/**
 * 自动更新辅助：读取本地版本、安全打开下载地址、电池优化与通知相关判断。
 */
object AppUpdate {
    private const val TAG = "AuctionUpdate"

    // openDownload 仅允许这几个 host + https + /static/ 路径
    private val ALLOWED_HOSTS = setOf("203.0.113.10", "mirror.example")

    /**
     * Returns 1 when the package lookup fails.
     */
    fun localVersionCode(ctx: Context): Int =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode } catch (e: Exception) { Log.w(TAG, "读本地 versionCode 失败: ${e.message}"); 1 }

    /**
     * Gives "?" both on lookup failure and when versionName is null.
     */
    fun localVersionName(ctx: Context): String =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" }

    /** 用系统浏览器打开下载地址。
     *  安全：仅 https + ALLOWED_HOSTS + /static/ 路径才打开；否则拒绝并记录日志。 */
    fun openDownload(ctx: Context, url: String) {
        // A malformed URL throws here and is treated as unsafe.
        val safe = try {
            val u = URL(url)
            // The host must equal a set entry exactly; for example an http URL, or a path starting
            // with /download/, is rejected.
            u.protocol == "https" && (u.host ?: "") in ALLOWED_HOSTS && u.path.startsWith("/static/")
        } catch (e: Exception) { false }
        if (!safe) { Log.w(TAG, "拒绝打开非白名单下载地址: $url"); return }
        try {
            // NEW_TASK is needed because ctx may not be an Activity.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) { Log.w(TAG, "打开下载地址失败: ${e.message}") }
    }

    // ===== 电池优化 =====
    // 查询失败时视为不受限制
    fun isBatteryUnrestricted(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (e: Exception) { true }

    // 直接弹系统页申请忽略电池优化；失败时退回应用详情页
    fun requestBatteryUnrestricted(ctx: Context) {
        // A failed query also counts as unrestricted, so no screen is shown then.
        if (isBatteryUnrestricted(ctx)) return
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "直接申请电池白名单失败，退回应用详情页: ${e.message}")
            // The details page lets the user change battery settings by hand.
            openAppSettings(ctx)
        }
    }

    // 兜底：直接打开本应用系统设置页
    fun openAppSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) { Log.w(TAG, "打开应用详情页失败: ${e.message}") }
    }

    // Android 13 含以上需在应用内申请 POST_NOTIFICATIONS；更低版本安装即自动授予。
    fun needsNotifPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
