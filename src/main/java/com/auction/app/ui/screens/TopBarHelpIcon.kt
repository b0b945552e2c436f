/*
 * Supplies a 14dp outlined help icon in accent blue, labelled "使用说明" (usage instructions) for
 * accessibility services.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.auction.app.ui.theme.accentBlue

internal object TopBarHelpIcon {
    /**
     * Shares the 14dp size and accent-blue tint with the backtest icon, so the two render alike
     * apart from the glyph and label.
     */
    val content: @Composable () -> Unit = {
        Icon(
            Icons.Default.HelpOutline, "使用说明", Modifier.size(14.dp), tint = accentBlue
        )
    }
}
