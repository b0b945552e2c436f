/*
 * Sets up process-wide state once at launch. It keeps the application context in a volatile
 * companion field for code that has no Activity, then restores the API session and route. It
 * creates the notification channels and re-arms the alert alarm when alerts are enabled. A failure
 * while scheduling is only logged, so startup continues.
 */
package com.auction.app

import android.app.Application
import android.content.Context
import android.util.Log
import com.auction.app.alert.AlertReceiver
import com.auction.app.alert.Notifier
import com.auction.app.data.ApiClient
import com.auction.app.data.UserPrefs

/**
 * 提供全局 Application Context 给非 Activity 场景。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first in onCreate; until then appContext is null, so every reader must handle
        // null.
        appContext = applicationContext

        ApiClient.restoreSession(applicationContext)  // 启动即恢复登录会话
        ApiClient.restoreRoute()                      // 启动即恢复地址

        // 建好通知渠道；若已开启提醒，重新排好闹钟。
        Notifier.ensureChannels(applicationContext)
        try {
            if (UserPrefs.isAlertEnabled(applicationContext)) {
                AlertReceiver.schedule(applicationContext)
            }
        } catch (e: Exception) {
            Log.w("AuctionApp", "重排提醒闹钟失败: ${e.message}")
        }
    }

    companion object {
        @Volatile
        var appContext: Context? = null
            private set

        /** 视图 id → 中文标签（如 weipan → 主板尾盘）；未知 id 原样返回 */
        fun viewLabel(id: String): String =
            ApiClient.fallbackViews().firstOrNull { it.id == id }?.label ?: id
    }
}
