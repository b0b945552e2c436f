/*
 * Supplies a 14dp bar-chart icon in the theme's accent blue, with the content description "历史回测"
 * (historical backtest).
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.auction.app.ui.theme.accentBlue

internal object TopBarBacktestIcon {
    /**
     * Uses the same 14dp size as the admin and help top-bar icons, so changing it here alone would
     * make the icons uneven.
     */
    val content: @Composable () -> Unit = {
        Icon(
            Icons.Default.BarChart, "历史回测", Modifier.size(14.dp), tint = accentBlue
        )
    }
}
