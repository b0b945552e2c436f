/*
 * Renders an admin screen that drives a StockViewModel: it adds users, lists and manages existing
 * users, creates or resets license codes, and shows licenses that are close to expiry. Form inputs
 * and dialog flags live in local remembered state. Every action hands those raw strings to a
 * view-model method. Results come back through uiState (adminMsg, adminUsers, expiryList,
 * addUserResult), or, for fetching a code, through a callback that writes into the dialog's local
 * state. The user list and the expiry list stay empty until one of the refresh buttons is pressed.
 * The three dialogs and the success dialog are drawn after the Scaffold and appear only while
 * their flag or result value is set.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ApiClient
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.accentGreen
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.accentYellow
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.darkBg
import com.auction.app.ui.theme.darkSurface
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary
import com.auction.app.viewmodel.StockViewModel
import java.security.SecureRandom

/**
 * Full-screen admin panel. onDismiss is wired only to the back arrow in the top bar. All
 * remembered state below is lost when the composable leaves composition, so partly filled forms do
 * not survive closing the panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanel(
    viewModel: StockViewModel,
    onDismiss: () -> Unit
) {
    // Every new emission from the view model's uiState recomposes the whole panel, including any
    // open dialog that reads labels or uiState.
    val uiState by viewModel.uiState.collectAsState()
    // Add-user form fields. They are cleared as soon as the add button is pressed, whatever the
    // request's outcome turns out to be.
    var newUserPhone    by remember { mutableStateOf("") }
    var newUserPassword by remember { mutableStateOf("") }
    var newUserExpiry   by remember { mutableStateOf("") }
    // State for the edit dialog. editingUser holds the phone of the row that opened it, and the
    // two edit fields start blank on every open.
    var showEditDialog  by remember { mutableStateOf(false) }
    var editingUser     by remember { mutableStateOf("") }
    var editPassword    by remember { mutableStateOf("") }
    var editExpiry      by remember { mutableStateOf("") }
    // 仅受权限控制的榜单可勾选
    val labels = remember(uiState.views) {
        // Only gated views get a checkbox. When uiState.views is empty, the fallback list from
        // ApiClient is used instead. Because remember is keyed on uiState.views, the filtered list
        // is rebuilt only when that list changes, not on every recomposition.
        uiState.views.ifEmpty { ApiClient.fallbackViews() }
            .filter { it.gated }
    }
    // Holds the ids to hide, not the ids to show, so the empty default means every gated view is
    // visible. The checkboxes show the inverse: checked means the id is absent from this set.
    var addUserViewsHidden  by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The views dialog uses the opposite sense from the add form: viewsDialogSel holds the ids the
    // user may see, and that positive list is what gets saved.
    var showViewsDialog     by remember { mutableStateOf(false) }
    var viewsDialogPhone    by remember { mutableStateOf("") }
    var viewsDialogSel      by remember { mutableStateOf<Set<String>>(emptySet()) }
    // 取授权码：查询到的 code + 提示
    var showLicDialog       by remember { mutableStateOf(false) }
    // License-lookup dialog state. licDialogLoading stays true from the moment the lookup button
    // is tapped until the adminFetchLic callback writes the code and message.
    var licDialogPhone      by remember { mutableStateOf("") }
    var licDialogCode       by remember { mutableStateOf("") }
    var licDialogMsg        by remember { mutableStateOf("") }
    var licDialogLoading    by remember { mutableStateOf(false) }
    // Fields of the standalone create/reset license form, cleared right after submit.
    var licPhone            by remember { mutableStateOf("") }
    var licLabel            by remember { mutableStateOf("") }
    var licExpiry           by remember { mutableStateOf("") }

    // The body is one vertically scrolling Column. All user rows render eagerly rather than
    // lazily, so a long user list composes every row.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("管理员功能", color = textPrimary, fontSize = 16.sp) },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text("←", color = textPrimary, fontSize = 18.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardBg)
            )
        },
        containerColor = darkBg
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 添加用户
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                // Add-user card: phone, password and optional expiry fields, then one checkbox row
                // per gated view.
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("添加用户", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newUserPhone, onValueChange = { newUserPhone = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("手机号 (11位)", fontSize = 12.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                        )
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(
                        value = newUserPassword, onValueChange = { newUserPassword = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("密码", fontSize = 12.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                        )
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(
                        value = newUserExpiry, onValueChange = { newUserExpiry = it },
                        modifier = Modifier.fillMaxWidth(), label = { Text("过期时间 YYYY-MM-DD（可留空）", fontSize = 12.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("榜单可见性（默认全部可见）", color = textSecondary, fontSize = 12.sp)
                    // Tapping anywhere on a row toggles membership in the hidden set. For example,
                    // hidden {} tapped on id "x" becomes {"x"} and the box shows unchecked;
                    // tapping again returns it to {}.
                    labels.forEach { lbl ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                addUserViewsHidden = if (addUserViewsHidden.contains(lbl.id))
                                    addUserViewsHidden - lbl.id else addUserViewsHidden + lbl.id
                            },
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange receives the new checked state, so true removes the
                            // id from the hidden set and false adds it. This keeps the box in step
                            // with the row's own click toggle.
                            Checkbox(
                                checked = !addUserViewsHidden.contains(lbl.id),
                                onCheckedChange = {
                                    addUserViewsHidden = if (it) addUserViewsHidden - lbl.id
                                                         else addUserViewsHidden + lbl.id
                                },
                                modifier = Modifier.size(30.dp),
                                colors = CheckboxDefaults.colors(checkedColor = accentBlue, uncheckedColor = textMuted)
                            )
                            Text(lbl.label, color = textPrimary, fontSize = 12.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // No validation happens here: phone length, password and date format are
                    // passed exactly as typed, along with the hidden ids as a list. A successful
                    // add is reported through uiState.addUserResult, which opens the credentials
                    // dialog further down.
                    Button(
                        onClick = {
                            viewModel.addUser(newUserPhone, newUserPassword, newUserExpiry, addUserViewsHidden.toList())
                            newUserPhone = ""; newUserPassword = ""; newUserExpiry = ""; addUserViewsHidden = emptySet()
                        },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentBlue)
                    ) { Text("添加", fontSize = 13.sp) }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 操作结果
            if (uiState.adminMsg != null) {
                // The message bar stays until its close button calls clearAdminMsg. The `!!` on
                // the next line depends on the null check above, which reads the same uiState
                // value.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = darkSurface) {
                    Row(modifier = Modifier.padding(10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(uiState.adminMsg!!, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.clearAdminMsg() }) { Text("关闭", fontSize = 11.sp) }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // 用户列表
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("用户列表 (${uiState.adminUsers.size})", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // adminLoading is shared by this card and the expiry card, so a refresh of
                    // either list shows a spinner in both.
                    if (uiState.adminLoading) { Spacer(modifier = Modifier.height(8.dp)); CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) }
                    else if (uiState.adminUsers.isEmpty()) { Spacer(modifier = Modifier.height(4.dp)); Text("点击刷新加载用户列表", color = textSecondary, fontSize = 12.sp) }
                    else {
                        Spacer(modifier = Modifier.height(6.dp))
                        // Each row offers eight one-tap actions on user.phone. None of them asks
                        // for confirmation, delete and deactivate included.
                        uiState.adminUsers.forEach { user ->
                            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(user.phone, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                        // An empty expiredAt is displayed with the permanent label
                                        // instead of a date.
                                        Text("过期: ${user.expiredAt.ifEmpty { "永久" }}", color = textSecondary, fontSize = 11.sp)
                                    }
                                    // The dialog opens first, with the code and message cleared
                                    // and loading set, and only then is the fetch started. The
                                    // callback fills the code (null becomes an empty string) and
                                    // the message, and ends loading. If the dialog was closed
                                    // meanwhile, the callback just updates the hidden state.
                                    TextButton(onClick = {
                                        licDialogPhone = user.phone; licDialogCode = ""; licDialogMsg = ""; licDialogLoading = true; showLicDialog = true
                                        viewModel.adminFetchLic(user.phone) { code, msg ->
                                            licDialogCode = code ?: ""; licDialogMsg = msg; licDialogLoading = false
                                        }
                                    }) {
                                        Text("取授权码", color = textPrimary, fontSize = 10.sp)
                                    }
                                    // The password and expiry fields are reset on each open so
                                    // that input typed for one user never carries over to the
                                    // next.
                                    TextButton(onClick = { editingUser = user.phone; editPassword = ""; editExpiry = ""; showEditDialog = true }) {
                                        Text("编辑", color = accentYellow, fontSize = 10.sp)
                                    }
                                    // The selection starts as all gated ids minus the user's
                                    // hidden ids. For example, labels {a,b,c} with hidden [b]
                                    // gives {a,c}. Hidden ids that are not among the gated labels
                                    // drop out here and will not be part of what gets saved.
                                    TextButton(onClick = {
                                        viewsDialogPhone = user.phone
                                        viewsDialogSel = labels.map { it.id }.toSet() - user.viewsHidden.toSet()
                                        showViewsDialog = true
                                    }) {
                                        // The count includes every entry in viewsHidden, even ids
                                        // that have no checkbox. A nonzero count turns the button
                                        // pink and appends the number.
                                        val cnt = user.viewsHidden.size
                                        Text(if (cnt == 0) "标签" else "标签($cnt)", color = if (cnt == 0) textSecondary else accentPink, fontSize = 10.sp)
                                    }
                                    // Asks the view model to delete this user's license. The
                                    // outcome surfaces through uiState, not here.
                                    TextButton(onClick = { viewModel.adminDeleteLicense(user.phone) }) {
                                        Text("清授权", color = accentPink, fontSize = 10.sp)
                                    }
                                    // Resets the license using the user's existing expiredAt, so
                                    // the new code keeps the same expiry as the user.
                                    TextButton(onClick = { viewModel.adminCreateLicense(user.phone, user.expiredAt) }) {
                                        Text("重置", color = accentGreen, fontSize = 10.sp)
                                    }
                                    // Clears the device binding for this phone through the view
                                    // model.
                                    TextButton(onClick = { viewModel.clearUserAdminDevice(user.phone) }) {
                                        Text("清绑定", color = accentGreen, fontSize = 10.sp)
                                    }
                                    // The label and color follow user.isActive as last loaded.
                                    // They change only after the view model updates adminUsers.
                                    TextButton(onClick = { viewModel.toggleAdminUser(user.phone) }) {
                                        Text(if (user.isActive) "停用" else "启用",
                                            color = if (user.isActive) accentPink else accentGreen, fontSize = 10.sp)
                                    }
                                    // Deletes immediately on tap.
                                    TextButton(onClick = { viewModel.deleteAdminUser(user.phone) }) {
                                        Text("删除", color = accentPink, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Until this runs, the user card shows its "tap refresh" hint, because nothing in this
            // composable loads the list on first display.
            Button(onClick = { viewModel.refreshAdminUsers() }, shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = darkSurface)) { Text("刷新用户列表", fontSize = 13.sp) }
            Spacer(modifier = Modifier.height(12.dp))
            // 创建/重置授权码
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("创建/重置授权码", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(value = licPhone, onValueChange = { licPhone = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("手机号", fontSize = 12.sp) }, singleLine = true)
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(value = licLabel, onValueChange = { licLabel = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注(可留空)", fontSize = 12.sp) }, singleLine = true)
                    Spacer(modifier = Modifier.height(6.dp))
                    OutlinedTextField(value = licExpiry, onValueChange = { licExpiry = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("过期时间 YYYY-MM-DD（可留空）", fontSize = 12.sp) }, singleLine = true)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Label and expiry may be blank and are passed through as empty strings. All
                    // three fields are cleared immediately, before any result is known.
                    Button(onClick = { viewModel.adminCreateLicense(licPhone, licExpiry, licLabel); licPhone = ""; licLabel = ""; licExpiry = "" },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentBlue)) { Text("提交", fontSize = 13.sp) }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 到期提醒
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("到期提醒 (${uiState.expiryList.size})", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text("5天↓ 变红提醒", color = textSecondary, fontSize = 10.sp)
                    if (uiState.adminLoading) { Spacer(modifier = Modifier.height(8.dp)); CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) }
                    else if (uiState.expiryList.isEmpty()) { Spacer(modifier = Modifier.height(4.dp)); Text("点击刷新加载", color = textSecondary, fontSize = 12.sp) }
                    else {
                        Spacer(modifier = Modifier.height(6.dp))
                        // Rows are drawn in the order of uiState.expiryList. No sorting happens
                        // here.
                        uiState.expiryList.forEach { item ->
                            val isWarning = item.daysLeft <= 5
                            // isWarning is daysLeft <= 5, so expired entries (negative days) are
                            // also highlighted. For example, 5 is pink, 6 is yellow, and -1 is
                            // pink with the expired text.
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("${item.label}(${item.phone})", color = if (isWarning) accentPink else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                    Text("过期: ${item.expiredAt.ifEmpty{"永久"}}", color = textSecondary, fontSize = 10.sp)
                                }
                                // A negative daysLeft shows the expired label. Zero still reads as
                                // zero days remaining.
                                Text(if (item.daysLeft < 0) "已过期" else "剩${item.daysLeft}天",
                                    color = if (isWarning) accentPink else accentYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = { viewModel.refreshExpiryList() }, shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = darkSurface)) { Text("刷新到期列表", fontSize = 13.sp) }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 汇总
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = cardBg) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The two counts are just the sizes of the loaded lists, so both read 0 until
                    // the lists are refreshed.
                    Text("用户 ${uiState.adminUsers.size} · 授权码 ${uiState.expiryList.size}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Fires both refreshes back to back, without waiting for the first to finish.
                    Button(onClick = { viewModel.refreshAdminUsers(); viewModel.refreshExpiryList() },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = darkSurface)) { Text("全部刷新", fontSize = 13.sp) }
                }
            }
        }
    }

    // ── 编辑用户 Dialog ──
    if (showEditDialog) {
        // Confirm sends the raw strings even when blank. The field labels tell the admin that
        // blank leaves the value unchanged, and honouring that is up to editAdminLicense.
        // Dismissing discards the input.
        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            confirmButton = { TextButton(onClick = { viewModel.editAdminLicense(editingUser, editPassword, editExpiry); showEditDialog = false }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { showEditDialog = false }) { Text("取消") } },
            title = { Text("编辑用户 $editingUser") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = editPassword, onValueChange = { editPassword = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("新密码 (留空不改)") }, singleLine = true
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("随机", color = accentYellow, fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                // The alphabet has 32 symbols and leaves out I, O, 0 and 1.
                                // nextInt(32) picks each of the 8 characters uniformly, giving
                                // 32^8 = 2^40 possible passwords.
                                val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                                // A new SecureRandom is created on each tap. The result replaces
                                // whatever was typed in the password field.
                                val rnd = SecureRandom()
                                editPassword = (1..8).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
                            }.padding(4.dp))
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = editExpiry, onValueChange = { editExpiry = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("新过期 YYYY-MM-DD (留空不改)") }, singleLine = true
                    )
                }
            }
        )
    }

    // ── 标签权限 Dialog ──
    if (showViewsDialog) {
        // Save sends the positive list of visible ids for this phone, even if nothing was changed.
        AlertDialog(
            onDismissRequest = { showViewsDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.adminSetViews(viewsDialogPhone, viewsDialogSel.toList())
                    showViewsDialog = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showViewsDialog = false }) { Text("取消") } },
            title = { Text("标签权限 - $viewsDialogPhone") },
            text = {
                Column {
                    // Explains that a checked box means the user can see that board, while the
                    // main score is public to all users.
                    Text("勾选后该用户可查看对应榜单；主力评分对所有用户公开。", color = textSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(6.dp))
                    labels.forEach { lbl ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Tapping the row toggles the id's membership, mirroring the
                                // checkbox: present means visible.
                                viewsDialogSel = if (viewsDialogSel.contains(lbl.id))
                                    viewsDialogSel - lbl.id else viewsDialogSel + lbl.id
                            },
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Unlike the add form, checked means the id is in the set, and
                            // onCheckedChange(true) adds it.
                            Checkbox(
                                checked = viewsDialogSel.contains(lbl.id),
                                onCheckedChange = {
                                    viewsDialogSel = if (it) viewsDialogSel + lbl.id
                                                     else viewsDialogSel - lbl.id
                                },
                                modifier = Modifier.size(30.dp),
                                colors = CheckboxDefaults.colors(checkedColor = accentBlue, uncheckedColor = textMuted, checkmarkColor = Color.White)
                            )
                            Text(lbl.label, color = textPrimary, fontSize = 13.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Unchecking every box saves an empty list, and the warning reminds the admin
                    // that the user then sees no gated boards.
                    Text("⚠ 全部取消后该用户看不到任何榜单标签", color = accentPink, fontSize = 10.sp)
                }
            }
        )
    }

    // ── 取授权码 Dialog ──
    if (showLicDialog) {
        // Shows the code fetched for licDialogPhone, with a reset action.
        AlertDialog(
            onDismissRequest = { showLicDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (!licDialogLoading) {
                        // Reset is ignored while loading. It calls adminCreateLicense with an
                        // empty expiry string, whereas the row's reset button passes the user's
                        // expiredAt.
                        viewModel.adminCreateLicense(licDialogPhone, "")
                        showLicDialog = false
                    }
                }) {
                    Text("重置")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLicDialog = false }) { Text("关闭") }
            },
            title = { Text("授权码 - $licDialogPhone") },
            text = {
                Column {
                    // The spinner replaces the content until the adminFetchLic callback clears
                    // licDialogLoading.
                    if (licDialogLoading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("查询中...", color = textSecondary, fontSize = 12.sp)
                        }
                    } else {
                        // The message comes from the callback and is shown even when the code is
                        // empty.
                        Text(licDialogMsg, color = textSecondary, fontSize = 12.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        // An editable multi-line field is used so the code can be selected and
                        // copied. Edits only change licDialogCode locally and are never sent
                        // anywhere.
                        OutlinedTextField(
                            value = licDialogCode, onValueChange = { licDialogCode = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("授权码（点选择再复制/长按全选）", fontSize = 11.sp) },
                            singleLine = false,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                                cursorColor = accentBlue,
                                focusedBorderColor = accentBlue, unfocusedBorderColor = textMuted
                            )
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("长按选择复制，或用「重置」生成新授权码", color = textMuted, fontSize = 10.sp)
                    }
                }
            }
        )
    }

    // ── 新增用户成功 Dialog（展示凭据，一键复制）──
    uiState.addUserResult?.let { res ->
        val cm = LocalClipboardManager.current
        // cm is read from LocalClipboardManager in the composable scope above, because composition
        // locals cannot be read inside the click lambdas. Both dismiss and confirm call
        // clearAddUserResult, which is what makes this dialog go away.
        AlertDialog(
            onDismissRequest = { viewModel.clearAddUserResult() },
            confirmButton = { TextButton(onClick = { viewModel.clearAddUserResult() }) { Text("好的") } },
            dismissButton = null,
            title = { Text("添加成功") },
            text = {
                Column {
                    Text("请将以下凭据发给用户：", color = textSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("手机号: ${res.phone}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text("密码: ${res.password}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            // The expiry line is skipped when res.expiry is empty.
                            if (res.expiry.isNotEmpty()) Text("过期: ${res.expiry}", color = textPrimary, fontSize = 13.sp)
                            Text("授权码: ${res.token}", color = accentYellow, fontSize = 12.sp)
                        }
                        Column {
                            Text("复制", color = accentBlue, fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // Copies all the credentials as one line. An empty expiry is
                                    // written with the permanent label, so the copied text always
                                    // has all four fields.
                                    cm.setText(AnnotatedString("手机号:${res.phone} 密码:${res.password} 过期:${res.expiry.ifEmpty{"永久"}} 授权码:${res.token}"))
                                }.padding(4.dp))
                            Text("授权码", color = accentBlue, fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // Copies only the token, without any prefix.
                                    cm.setText(AnnotatedString(res.token))
                                }.padding(4.dp))
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Notes that the license was created and enabled together with the user and
                    // shares the user's expiry.
                    Text("授权码已同步生成并启用，与用户过期时间一致", color = textMuted, fontSize = 10.sp)
                }
            }
        )
    }
}
