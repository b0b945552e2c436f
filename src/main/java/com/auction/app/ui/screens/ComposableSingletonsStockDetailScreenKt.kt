/*
 * Provides one shared back-arrow icon composable, built once when the object is first used and
 * reused on every composition.
 */
package com.auction.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.auction.app.ui.theme.textPrimary

object ComposableSingletonsStockDetailScreenKt {

    internal val lambda_1 = composableLambdaInstance(40801927, false) @Composable {
        // The auto-mirrored arrow flips direction in right-to-left layouts, and 返回 is what screen
        // readers announce.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textPrimary)
    }
}
