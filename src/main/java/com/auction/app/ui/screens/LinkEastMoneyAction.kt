/*
 * The context and stock code are fixed when the action is built, and each invocation passes them
 * unchanged to StockLinker's EastMoney routine.
 */
package com.auction.app.ui.screens

import android.content.Context
import com.auction.app.data.StockLinker

/**
 * onClick lambda in LeaderboardCard.
 * Calls StockLinker.linkEastMoney(context, code).
 */
internal class LinkEastMoneyAction(
    private val context: Context,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        StockLinker.linkEastMoney(context, code)
    }
}
