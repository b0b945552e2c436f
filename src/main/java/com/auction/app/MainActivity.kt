/*
 * Hosts the whole Compose UI in one activity and connects Android entry points to StockViewModel.
 * onCreate asks for the notification permission, sets a dark Material theme around AuctionApp,
 * passes any view id carried by a notification intent to the view model, and restarts alerts if
 * the user enabled them. onNewIntent repeats the intent routing for an activity that is already
 * running. AuctionApp collects uiState and renders everything from that one snapshot: overlay
 * dialogs first, then either the login screen alone or the list and detail screens joined by an
 * animated transition.
 */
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
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.auction.app.alert.AlertReceiver
import com.auction.app.alert.AlertService
import com.auction.app.data.UserPrefs
import com.auction.app.ui.components.CalendarDialog
import com.auction.app.ui.screens.LoginScreen
import com.auction.app.ui.screens.StockDetailScreen
import com.auction.app.ui.screens.StockListScreen
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.darkBg
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary
import com.auction.app.viewmodel.StockViewModel

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped view model; the same instance serves handleIntent and the composable tree
     * below.
     */
    private val vm by viewModels<StockViewModel>()

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires. A denial is not retried; the user only sees a long
     * toast.
     */
    private val notifPermLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(this@MainActivity, "未授予通知权限，「结果提醒」不会弹出通知", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so the permission prompt can appear while the first frame is
        // composed.
        ensureNotifPermission()
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = accentBlue, onPrimary = Color.White,
                    background = darkBg, onBackground = textPrimary,
                    surface = cardBg, onSurface = textPrimary
                )
            ) {
                // Passes vm explicitly, so notification routing and the UI share one state holder.
                AuctionApp(vm)
            }
        }
        // Handles a launch intent only after the UI is set, and routes the view id through vm so
        // the composed screens pick it up from uiState.
        handleIntent(intent)
        // 若用户先前开启了「结果提醒」，启动服务并排好闹钟
        resumeAlertIfEnabled()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the newest one rather than the
        // launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val view = intent?.getStringExtra("extra_view")
        // A missing or empty view id means an ordinary launch, and nothing is routed.
        if (view.isNullOrEmpty()) return
        // Removing the extra makes a second handleIntent call on the same Intent object a no-op,
        // so one notification opens its view only once.
        intent?.removeExtra("extra_view")
        vm.openViewFromNotification(view)
    }

    /** 若用户先前开启了「结果提醒」，启动提醒服务并排好闹钟。 */
    private fun resumeAlertIfEnabled() {
        // App.onCreate already schedules the alarm when alerts are enabled; this path additionally
        // starts AlertService every time the activity is created.
        if (!UserPrefs.isAlertEnabled(this)) return
        AlertService.start(this)
        AlertReceiver.schedule(this)
    }

    private fun ensureNotifPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on; older
        // versions return here with nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        // A failed launch is logged and swallowed, so onCreate still reaches setContent.
        try {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (e: Exception) {
            Log.w("MainActivity", "申请通知权限失败: ${e.message}")
        }
    }
}

/**
 * 应用根组件。
 *
 * 1. 登录页（LoginScreen）→ 2. 列表（StockListScreen）→
 * 3. 详情页（StockDetailScreen）。列表与详情之间用 AnimatedContent 做
 * "滑动 + 淡入淡出" 的过渡。
 *
 * 更新提示、电池优化提示和日历作为对话框叠加显示。
 */
@Composable
fun AuctionApp(viewModel: StockViewModel = viewModel()) {
    // Each uiState emission recomposes from one snapshot. The dialog conditions below are checked
    // independently, so more than one dialog can be active at a time.
    val state by viewModel.uiState.collectAsState()

    // 版本更新弹窗（Material3 AlertDialog）
    state.updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            confirmButton = {
                TextButton(onClick = { viewModel.openUpdateDownload() }) { Text("\u7acb\u5373\u66f4\u65b0") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissUpdate() }) { Text("\u6682\u4e0d\u66f4\u65b0") }
            },
            title = { Text("\u53d1\u73b0\u65b0\u7248\u672c v" + info.version, color = textPrimary) },
            text = {
                Column {
                    // Shows the installed version next to the offered one; info.version comes from
                    // the update check, and localVersion comes from state.
                    Text("\u5f53\u524d\u7248\u672c v" + state.localVersion + "　\u2192　\u6700\u65b0 v" + info.version,
                        color = textSecondary, fontSize = 13.sp)
                    if (info.notes.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(info.notes, color = textPrimary, fontSize = 13.sp)
                    }
                    // A size of 0 or less hides the size line. For example, 5,242,880 bytes / 1024
                    // / 1024 = 5.0, shown as "5.0" MB.
                    if (info.size > 0) {
                        Spacer(Modifier.height(8.dp))
                        val mb = "%.1f".format(info.size / 1024.0 / 1024.0)
                        Text("\u5b89\u88c5\u5305 " + mb + " MB", color = textMuted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("\u70b9\u300c\u7acb\u5373\u66f4\u65b0\u300d\u4f1a\u7528\u6d4f\u89c8\u5668\u4e0b\u8f7d\u5b89\u88c5\u5305\uff0c\u4e0b\u8f7d\u5b8c\u70b9\u5b89\u88c5\u5373\u53ef\uff1b"
                        + "\u5b89\u88c5\u65f6\u82e5\u63d0\u793a\u300c\u672a\u77e5\u6765\u6e90\u300d\uff0c\u5141\u8bb8\u672c\u6b21\u5b89\u88c5\u5c31\u884c\u3002"
                        + "\u88c5\u597d\u540e\u91cd\u65b0\u6253\u5f00 App\u3002",
                        color = textMuted, fontSize = 11.sp)
                }
            },
            containerColor = cardBg,
        )
    }

    // 电池优化提示
    if (state.askBatteryOpt) {
        // Both the cancel button and an outside dismissal call dismissBatteryOpt; only
        // confirmBatteryOpt acts on the prompt.
        AlertDialog(
            onDismissRequest = { viewModel.dismissBatteryOpt() },
            confirmButton = { TextButton(onClick = { viewModel.confirmBatteryOpt() }) { Text("去设置") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissBatteryOpt() }) { Text("取消") } },
            title = { Text("开启后台运行（推荐）") },
            text = { Text("「竞价结果」不在后台运行时，手机休眠/系统清理后台会停止结果提醒，\n把「竞价结果」加入「无限制 / 不优化电池」后稳定得多。\n\n点「去设置」→ 找到「竞价结果」→ 无限制。") },
            containerColor = cardBg,
        )
    }

    // 日历弹窗
    if (state.showCalendar) {
        // Picking a date both sets it and triggers a load in the view model; closing only hides
        // the calendar.
        CalendarDialog(
            initialDate = state.dateStr,
            onDismiss = { viewModel.hideCalendar() },
            onDateSelected = { d -> viewModel.setDateAndLoad(d) },
        )
    }

    // isLoading and loginError drive the login form's spinner and message, and the update check
    // can be started here manually.
    if (state.showLogin) {
        LoginScreen(
            onLogin = { phone, pw -> viewModel.login(phone, pw) },
            onGuest = { viewModel.guestMode() },
            loading = state.isLoading,
            error = state.loginError,
            onCheckUpdate = { viewModel.checkUpdate(manual = true) },
        )
        // Returning here skips the main area, while any dialogs composed above still overlay the
        // login screen.
        return
    }

    // 主区域：列表 ↔ 详情 层叠过渡
    AnimatedContent(
        targetState = state.showDetail,
        transitionSpec = {
            if (targetState) {
                // 进入详情：从右侧滑入 + 淡入；列表轻微左移 + 淡出
                (slideInHorizontally(initialOffsetX = { it }) + fadeIn()) togetherWith
                    (slideOutHorizontally(targetOffsetX = { -it / 3 }) + fadeOut())
            } else {
                // 返回列表：详情从右侧滑出 + 淡出；列表反向滑入
                (slideInHorizontally(initialOffsetX = { -it / 3 }) + fadeIn()) togetherWith
                    (slideOutHorizontally(targetOffsetX = { it }) + fadeOut())
            }
        },
        label = "detailTransition",
    ) { showingDetail ->
        val stock = state.selectedStock
        val chart = state.selectedChart
        // The detail screen needs both the stock and its chart from the same snapshot. If either
        // is null, the list is shown even though showDetail is true.
        if (showingDetail && stock != null && chart != null) {
            StockDetailScreen(stock, chart, viewModel)
        } else {
            // Also the branch during the transition back, when showingDetail is false for the
            // outgoing-to-list content.
            StockListScreen(viewModel)
        }
    }
}
