/*
 * Supplies a secondary-coloured composable label for an expiry-date field; the text asks for
 * YYYYMMDD and tells the user that leaving it empty means it never expires.
 */
package com.auction.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textSecondary

internal object StockListScreenLambda3 {
    val content: @Composable () -> Unit = {
        Text(
            "过期日期(YYYYMMDD, 空=永不过期)", color = textSecondary
        )
    }
}
