/*
 * Renders the admin user list held in AppUiState.adminUsers: a heading with the user count, a
 * placeholder when the list is empty, and one row per user with phone, password, expiry, ban
 * status and enabled view labels. The edit, views and license actions do not change any user
 * themselves. Instead, they copy the row's data into MutableState holders that the caller owns and
 * set the matching show flag. Unban and delete call the view model directly, using the phone as
 * the only identifier.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.data.ApiClient
import com.auction.app.data.AppUiState
import com.auction.app.ui.theme.AccentBlue
import com.auction.app.ui.theme.AccentPink
import com.auction.app.ui.theme.AccentYellow
import com.auction.app.ui.theme.BorderColor
import com.auction.app.ui.theme.TextMuted
import com.auction.app.ui.theme.TextPrimary
import com.auction.app.ui.theme.TextSecondary
import com.auction.app.viewmodel.StockViewModel

@Composable
internal fun AdminPanelUsersContent(
    state: State<AppUiState>,
    gatedViews: List<ApiClient.ViewEntry>,
    editingUser: MutableState<String>,
    editPassword: MutableState<String>,
    editExpiry: MutableState<String>,
    showEditDialog: MutableState<Boolean>,
    viewModel: StockViewModel,
    viewsDialogUser: MutableState<String>,
    viewsDialogSel: MutableState<Set<String>>,
    showViewsDialog: MutableState<Boolean>,
    licDialogUser: MutableState<String>,
    licDialogToken: MutableState<String>,
    licDialogInfo: MutableState<String>,
    licDialogLoading: MutableState<Boolean>,
    showLicDialog: MutableState<Boolean>
) {
// Delegated read, so each use of uiState reads state.value and a new AppUiState recomposes this
// content.
val uiState by state

Column(modifier = Modifier.padding(12.dp)) {
    // The count is the list size, so three users show "（3人）".
    Text("用户列表（${uiState.adminUsers.size}人）", color = AccentBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    
    // An empty list shows only this placeholder, because the forEach below draws nothing.
    if (uiState.adminUsers.isEmpty()) {
        Text("暂无用户", color = TextSecondary, fontSize = 12.sp)
    }
    
    uiState.adminUsers.forEach { user ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column whatever width the fixed-size buttons and labels
            // leave, which keeps the actions on the right.
            Column(modifier = Modifier.weight(1f)) {
                Text(user.phone, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(
                    buildString {
                        append("密码: ${user.password}")
                        if (user.expiry.isNotEmpty()) append(" | 过期: ${user.expiry}")
                        if (user.banned) append(" | 封禁中(${user.banRemainMin}分钟)")
                    },
                    color = if (user.banned) AccentPink else TextMuted,
                    fontSize = 10.sp
                )
                // 行展示用户已开通的标签
                val viewsText = when {
                    // An unset list shows the default text no matter what views holds. For a set
                    // list, each id is mapped to its gatedViews label, and unknown ids fall back
                    // to the raw id. So ["a","b"] with only "a" labelled "X" gives "X/b".
                    !user.viewsSet -> "沿用默认（黄金/万两/一进二/主板尾盘）"
                    user.views.isNotEmpty() -> user.views.joinToString("/") { vid ->
                        gatedViews.find { it.id == vid }?.label ?: vid
                    }
                    else -> "未开通任何标签"
                }
                // Pink marks only a list that was explicitly set to empty. An unset list stays
                // muted.
                Text(
                    "标签: $viewsText",
                    color = if (user.viewsSet && user.views.isEmpty()) AccentPink else TextMuted,
                    fontSize = 10.sp
                )
            }
            // The row's phone, password and expiry are copied into the edit states before
            // showEditDialog is raised, so the dialog opens prefilled with this user.
            IconButton(
                onClick = {
                editingUser.value = user.phone
                editPassword.value = user.password
                editExpiry.value = user.expiry
                showEditDialog.value = true
            },
                modifier = Modifier.size(28.dp)
            ) { Icon(Icons.Default.Edit, "编辑", tint = AccentBlue, modifier = Modifier.size(16.dp)) }
            // The unban button exists only for banned users.
            if (user.banned) {
                IconButton(
                    onClick = { viewModel.adminUnbanUser(user.phone) },
                    modifier = Modifier.size(28.dp)
                ) { Icon(Icons.Default.Refresh, "解封", tint = AccentYellow, modifier = Modifier.size(16.dp)) }
            }
            IconButton(
                onClick = { viewModel.adminDeleteUser(user.phone) },
                modifier = Modifier.size(28.dp)
            ) { Icon(Icons.Default.Delete, "删除", tint = AccentPink, modifier = Modifier.size(16.dp)) }
            // 标签开通（弹框）
            Text(
                "标签",
                modifier = Modifier
                    .clickable {
                        // The selection is seeded from the stored views as a Set, which drops
                        // duplicates. viewsSet is not consulted here, so an unset user starts from
                        // views exactly as stored.
                        val currentViews: Set<String> = user.views.toSet()
                        viewsDialogUser.value = user.phone
                        viewsDialogSel.value = currentViews
                        // The show flag is set last, after the user and selection are in place.
                        showViewsDialog.value = true
                    }
                    .padding(4.dp),
                color = AccentYellow,
                fontSize = 10.sp
            )
            // 授权码弹框
            Text(
                "授权码",
                modifier = Modifier
                    .clickable {
                        // Filling and showing the license dialog is left to openLicenseDialog,
                        // which receives every license-dialog state and this row's phone.
                        openLicenseDialog(viewModel, licDialogUser, licDialogToken, licDialogInfo,
                            licDialogLoading, showLicDialog, user.phone)
                    }
                    .padding(4.dp),
                color = AccentBlue,
                fontSize = 10.sp
            )
                }
                // A divider follows every row, including the last.
                HorizontalDivider(thickness = 0.5.dp, color = BorderColor)
            }
        }

}
