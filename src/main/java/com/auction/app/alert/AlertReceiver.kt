package com.auction.app.alert

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.auction.app.data.UserPrefs
import java.util.Calendar

/**
 * 叫醒闹钟：在 AlertService 的两个监控窗口（09:25 / 14:50）开始前 5 分钟拉起服务，
 * 触发后排好下一个。
 */
class AlertReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!UserPrefs.isAlertEnabled(context)) {
            Log.d(TAG, "提醒开关已关闭，忽略闹钟")
            return
        }
        Log.d(TAG, "叫醒闹钟触发，拉起提醒服务")
        AlertService.start(context)
        schedule(context)
    }

    companion object {
        private const val TAG = "AuctionAlarm"
        private const val ACTION_WAKE = "com.auction.app.alert.WAKE"
        private const val REQ_CODE = 4001
        /** 提前量：与 AlertService.nearWindow 的 5 分钟一致，服务在窗口前起好 */
        private const val LEAD_MIN = 5

        private fun pending(ctx: Context): PendingIntent {
            val i = Intent(ctx, AlertReceiver::class.java).setAction(ACTION_WAKE)
            return PendingIntent.getBroadcast(ctx, REQ_CODE, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /** 下一个叫醒时刻（毫秒）：今天/明天的 09:20 或 14:45 中最早的未来时刻 */
        private fun nextWakeAt(): Long {
            val now = Calendar.getInstance()
            val marks = listOf(AlertService.SCORE_WINDOW.first - LEAD_MIN, AlertService.TAIL_WINDOW.first - LEAD_MIN)
            for (dayOffset in 0..1) {
                for (hm in marks) {
                    val c = (now.clone() as Calendar).apply {
                        add(Calendar.DAY_OF_YEAR, dayOffset)
                        set(Calendar.HOUR_OF_DAY, hm / 60)
                        set(Calendar.MINUTE, hm % 60)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    if (c.after(now)) return c.timeInMillis
                }
            }
            // 不会走到这里：明天的第一个时刻总在未来
            return now.timeInMillis + 24 * 3600_000L
        }

        fun schedule(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val at = nextWakeAt()
            val pi = pending(ctx)
            // Android 12+ 未授予精确闹钟权限时退回非精确闹钟
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
            Log.d(TAG, "已排叫醒闹钟 @" + java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.US).format(at))
        }

        fun cancel(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = pending(ctx)
            am.cancel(pi)
            pi.cancel()
            Log.d(TAG, "已取消叫醒闹钟")
        }
    }
}
