package com.auction.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ApiClient
import com.auction.app.data.UserPrefs
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.darkBg
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary

/**
 * 登录页：手机号 + 密码、「记住密码」、登录（加载中转圈）、错误提示、游客浏览、检查更新。
 *
 * 登录成功后本页离开组合（showLogin=false），此时按勾选状态写入 UserPrefs.save：
 * 勾选则保存手机号与加密密码，未勾选则清除已记住的账号。
 */
@Composable
fun LoginScreen(
    onLogin: (String, String) -> Unit,
    onGuest: () -> Unit,
    loading: Boolean,
    error: String?,
    onCheckUpdate: () -> Unit,
) {
    val ctx = LocalContext.current
    // 已记住的账号预填
    val remembered = remember { UserPrefs.isRemembered(ctx) }
    var phone by remember { mutableStateOf(if (remembered) UserPrefs.getPhone(ctx) else "") }
    var password by remember { mutableStateOf(if (remembered) UserPrefs.getPassword(ctx) else "") }
    var rememberPw by remember { mutableStateOf(remembered) }
    var localError by remember { mutableStateOf<String?>(null) }
    // 最近一次提交的登录（手机号、密码、是否记住）；游客浏览时清空
    val submitted = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }

    DisposableEffect(Unit) {
        onDispose {
            val s = submitted.value
            // 提交的账号已登录成功才写入
            if (s != null && ApiClient.currentUser == s.first) {
                UserPrefs.save(ctx, s.first, s.second, s.third)
            }
        }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
        focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
    )

    Box(
        modifier = Modifier.fillMaxSize().background(darkBg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .background(cardBg, RoundedCornerShape(12.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("账号登录", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = phone, onValueChange = { phone = it; localError = null },
                modifier = Modifier.fillMaxWidth(),
                label = { ComposableSingletonsLoginScreenKt.phoneLabel(currentComposer, 0) },
                leadingIcon = { ComposableSingletonsLoginScreenKt.phoneIcon(currentComposer, 0) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                colors = fieldColors
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = password, onValueChange = { password = it; localError = null },
                modifier = Modifier.fillMaxWidth(),
                label = { ComposableSingletonsLoginScreenKt.passwordLabel(currentComposer, 0) },
                leadingIcon = { ComposableSingletonsLoginScreenKt.passwordIcon(currentComposer, 0) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = fieldColors
            )

            // 记住密码
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = rememberPw, onCheckedChange = { rememberPw = it },
                    colors = CheckboxDefaults.colors(checkedColor = accentBlue, uncheckedColor = textMuted)
                )
                Text("记住密码", color = textSecondary, fontSize = 13.sp)
            }

            // 错误提示：本地校验优先，其次服务端返回
            val shownError = localError ?: error
            if (!shownError.isNullOrEmpty()) {
                Text(shownError, color = accentPink, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
            }

            Button(
                onClick = {
                    val p = phone.trim()
                    if (p.isEmpty() || password.isEmpty()) {
                        localError = "请输入手机号和密码"
                        return@Button
                    }
                    localError = null
                    submitted.value = Triple(p, password, rememberPw)
                    onLogin(p, password)
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentBlue)
            ) {
                // 加载中以转圈代替文字
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("登录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = {
                    submitted.value = null
                    onGuest()
                }) { ComposableSingletonsLoginScreenKt.guestButtonText(this) }
                TextButton(onClick = onCheckUpdate) {
                    Text("检查更新", color = accentBlue, fontSize = 14.sp)
                }
            }
        }
    }
}
