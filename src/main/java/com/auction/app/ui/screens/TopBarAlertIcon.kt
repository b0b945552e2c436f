/*
 * Draws a 14 dp bell icon whose image, accessibility description and tint all follow one flag
 * captured at construction.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.auction.app.ui.theme.accentPink
import com.auction.app.ui.theme.textMuted

/**
 * Icon content in TopBar — shows the alert enabled/disabled state.
 */
internal class TopBarAlertIcon(
    private val alertEnabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The image, the description and the tint all branch on the same alertEnabled value, so
        // they never disagree. The flag is a val, so showing a toggled state needs a new instance.
        Icon(
            imageVector = if (alertEnabled) Icons.Default.Notifications else Icons.Default.NotificationsOff,
            contentDescription = if (alertEnabled) "结果提醒已开启" else "结果提醒已关闭",
            modifier = Modifier.size(14.dp),
            tint = if (alertEnabled) accentPink else textMuted,
        )
    }
}
