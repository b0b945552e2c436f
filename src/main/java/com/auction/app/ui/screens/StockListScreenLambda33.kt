/*
 * Supplies a composable back-arrow icon tinted with the primary text colour; its content
 * description "返回" (back) is what accessibility services announce for it.
 */
package com.auction.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.auction.app.ui.theme.textPrimary

internal object StockListScreenLambda33 {
    val content: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack, "返回", tint = textPrimary
        )
    }
}
