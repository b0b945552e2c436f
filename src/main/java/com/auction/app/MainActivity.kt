package com.auction.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import com.auction.app.alert.AlertReceiver
import com.auction.app.alert.AlertService
import com.auction.app.data.UserPrefs
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.darkBg
import com.auction.app.ui.theme.textPrimary
import com.auction.app.viewmodel.StockViewModel

class MainActivity : ComponentActivity() {
    private val vm by viewModels<StockViewModel>()

    /**
     * Registered in a property initializer because result launchers must be registered before the
     * activity is started.
     */
    private val notifPermLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(this@MainActivity, "未授予通知权限，「结果提醒」不会弹出通知", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Asked before content is set; a denial only shows a toast, and the app still runs.
        ensureNotifPermission()
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = accentBlue, onPrimary = Color.White,
                    background = darkBg, onBackground = textPrimary,
                    surface = cardBg, onSurface = textPrimary
                )
            ) {
                AuctionApp(vm)
            }
        }
        handleIntent(intent)
        // 若用户先前开启了「结果提醒」，启动服务并排好闹钟
        resumeAlertIfEnabled()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see the newest one, not the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val view = intent?.getStringExtra("extra_view")
        if (view.isNullOrEmpty()) return
        // Removed so handling the same Intent again does not reopen the view.
        intent?.removeExtra("extra_view")
        vm.openViewFromNotification(view)
    }

    /** 若用户先前开启了「结果提醒」，启动提醒服务并排好闹钟。 */
    private fun resumeAlertIfEnabled() {
        if (!UserPrefs.isAlertEnabled(this)) return
        AlertService.start(this)
        AlertReceiver.schedule(this)
    }

    private fun ensureNotifPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        // A failed launch is only logged, so onCreate still sets up the UI.
        try {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (e: Exception) {
            Log.w("MainActivity", "申请通知权限失败: ${e.message}")
        }
    }
}
