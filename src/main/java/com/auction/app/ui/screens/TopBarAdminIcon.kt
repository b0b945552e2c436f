/*
 * Supplies a 14dp admin-settings icon tinted with the theme's accent yellow; its content
 * description "管理" (manage) is read by accessibility services.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.auction.app.ui.theme.accentYellow

internal object TopBarAdminIcon {
    /**
     * The explicit 14dp size overrides Icon's default size and matches the backtest and help
     * top-bar icons.
     */
    val content: @Composable () -> Unit = {
        Icon(
            Icons.Default.AdminPanelSettings,
            "管理",
            Modifier.size(14.dp),
            tint = accentYellow
        )
    }
}
