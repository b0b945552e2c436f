/*
 * Draws a two-row header bar: a tappable date with a load button on top, an optional guest notice,
 * then a row of action buttons followed by the user label, login/switch text and version. All
 * state arrives as parameters and every tap goes straight to a callback, so the caller owns the
 * date, loading, alert and user state and recomposes the bar with new values. The only logic
 * worked out here is today's date string and whether a guest is blocked from loading today's data
 * before 10:00 on a weekday.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary

/**
 * Renders the bar from caller state. The alert and version parameters have defaults, so callers
 * that omit them get a muted alert icon and no version text.
 */
@Composable
private fun TopBar(
    dateStr: String,
    isLoading: Boolean,
    isGuest: Boolean,
    isAdmin: Boolean,
    canLoadToday: Boolean,
    userPhone: String,
    onDateClick: () -> Unit,
    onLoad: () -> Unit,
    onLogToggle: () -> Unit,
    onAdmin: () -> Unit,
    onHelp: () -> Unit,
    onBacktest: () -> Unit,
    // 切换账号
    onSwitchUser: () -> Unit,
    alertEnabled: Boolean = false,
    // 涨停推送开关
    onToggleAlert: () -> Unit = {},
    // 当前版本 + 点击检查更新
    localVersion: String = "",
    onCheckUpdate: () -> Unit = {}
) {

    // 当天 yyyyMMdd
    val todayStr = remember {
        // Formatted once and kept by remember, so it holds the day the bar entered composition
        // rather than being recomputed on each recomposition. dateStr must use the same
        // eight-digit year-month-day form for the equality check below to match.
        java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault())
            .format(java.util.Calendar.getInstance().time)
    }
    // 非交易时间判断：游客在交易日10:00前查看当日时禁用加载
    val guestDisabled = if (!isGuest || dateStr != todayStr) {
        // Signed-in users, and guests looking at any date other than today, are never blocked.
        false
    } else {
        val cal = java.util.Calendar.getInstance()
        val dow = cal.get(java.util.Calendar.DAY_OF_WEEK)
        // Minutes since midnight, compared against 600. At 9:59 this is 599, so loading stays
        // blocked. At 10:00 it is 600 and loading is allowed.
        val min = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
        // Only Saturday and Sunday are excluded, so every other day counts as a trading day here.
        dow != java.util.Calendar.SATURDAY && dow != java.util.Calendar.SUNDAY && min < 600
    }

    // 读取卡片背景色
    val cBg0 = cardBg

    // 加载按钮：游客10:00前灰色，管理员/正式用户始终正常
    val loadEnabled = !isLoading && !guestDisabled

    // Guest status is checked before the phone, so a guest is labelled as a guest even if a phone
    // is passed in.
    val displayName2 = if (isGuest) "游客"
        else if (userPhone.isNotEmpty()) userPhone
        else "已登录"

    val switchLabel2 = if (isGuest) "登录" else "切换"

    // Uses the theme card background so the bar matches the card colour.
    Surface(modifier = Modifier.fillMaxWidth(), color = cBg0, tonalElevation = 2.dp, shadowElevation = 0.dp) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {

                // The whole icon, date and arrow group is one click target, and a tap only reports
                // onDateClick. The new date comes back through dateStr.
                Row(modifier = Modifier.clickable{ onDateClick() },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CalendarToday, null, modifier = Modifier.size(18.dp), tint = accentBlue)
                    Spacer(Modifier.width(6.dp))
                    Text(formatDateDisplay(dateStr), fontSize = 16.sp, color = textPrimary, fontWeight = FontWeight.Medium)
                    Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp), tint = textSecondary)
                }

                // 加载按钮：游客10:00前灰色，正式用户/管理员始终正常
                Button(onClick=onLoad, enabled=loadEnabled,
                    shape=RoundedCornerShape(6.dp),
                    colors=ButtonDefaults.buttonColors(containerColor=accentBlue),
                    contentPadding=PaddingValues(horizontal=14.dp, vertical=6.dp)) {
                    // While loading, the spinner takes the label's place. The button is also
                    // disabled through loadEnabled, so repeat taps cannot fire onLoad.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("加载", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // 游客提示行
            if (guestDisabled) {
                // Uses the same guestDisabled condition as the button, so this notice appears
                // exactly when the load button is greyed out for a guest.
                Text("游客在交易日10:00前不可加载当日数据",
                    fontSize = 10.sp,
                    color = accentPink)
            }
            Spacer(Modifier.height(1.dp))
            // 底部功能栏 — 左对齐从左到右：日志、提示、回测、管理、涨停推送 ... 右侧：用户名、切换、版本
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onLogToggle, modifier = Modifier.size(24.dp)) { }
                IconButton(onClick = onHelp, modifier = Modifier.size(24.dp)) { }
                IconButton(onClick = onBacktest, modifier = Modifier.size(24.dp)) { }
                // The admin entry is only composed when isAdmin is true, so non-admins have
                // nothing to tap.
                if (isAdmin) { IconButton(onClick = onAdmin, modifier = Modifier.size(24.dp)) { } }
                // 涨停推送开关：🔔 开启 / 🔕 关闭
                IconButton(onClick = onToggleAlert, modifier = Modifier.size(24.dp)) {
                    // The glyph follows alertEnabled. A tap only calls onToggleAlert, and the icon
                    // changes once the caller passes the flipped value back in.
                    Text(if (alertEnabled) "\uD83D\uDD14" else "\uD83D\uDD15", fontSize = 18.sp)
                }
                // The weighted spacer takes up the leftover width, pushing the user label, switch
                // text and version to the right edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Default.Person, null, modifier = Modifier.size(12.dp),
                    tint = if (isGuest) textMuted else accentBlue)
                Spacer(Modifier.width(2.dp))
                Text(displayName2, fontSize = 10.sp,
                    color = if (isGuest) textMuted else accentBlue)
                Spacer(Modifier.width(4.dp))
                // One callback serves both cases: a guest sees the login wording and a signed-in
                // user sees the switch wording, and both taps go to onSwitchUser.
                Text(switchLabel2, fontSize = 10.sp, color = accentBlue,
                    modifier = Modifier.clickable{ onSwitchUser() })
                // 版本号（点击检查更新）
                if (localVersion.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text("v$localVersion", fontSize = 9.sp, color = textMuted,
                        modifier = Modifier.clickable{ onCheckUpdate() })
                }
            }
        }
    }
}
