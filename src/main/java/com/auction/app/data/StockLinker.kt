/*
 * Opens a stock's detail view in the 同花顺 or 东方财富 Android app through ACTION_VIEW intents, falling
 * back step by step. Each public method pads the code to six digits and derives a market number.
 * It then tries deep-link URIs bound to the app's package, then the app's launcher intent, then a
 * web quote page. Because the two apps number markets differently, each has its own market helper.
 */
package com.auction.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 跳转同花顺 / 东方财富 App 查看个股详情。
 *
 * 通过 URL Scheme 直接打开客户端的个股详情页。
 * 同花顺命令格式：amihexin://command=GGFS&action=GGFS&stockcode=<代码>&marketid=<市场ID>
 */
object StockLinker {
    private const val THS_PACKAGE = "com.hexin.plat.android"
    private const val EM_PACKAGE = "com.eastmoney.android.berlin"

    /**
     * Codes starting with 6, 5 or 9 count as Shanghai, except the 920 prefix: "900901" gives true,
     * "920001" gives false.
     */
    private fun isShanghai(code: String): Boolean {
        return !code.startsWith("920") && (code.startsWith("6") || code.startsWith("5") || code.startsWith("9"))
    }

    /**
     * Gives 1 for Shanghai and 0 otherwise; only the 东方财富 URIs use this number.
     */
    private fun marketCode(code: String): Int = if (isShanghai(code.trim())) 1 else 0

    /** 跳转同花顺，失败时依次尝试启动 App 和打开网页，全部失败返回 false */
    fun linkTHS(context: Context, code: String): Boolean {
        // Restores leading zeros, e.g. "2344" becomes "002344"; codes of six or more characters
        // stay as they are.
        val pure = code.trim().padStart(6, '0')
        val marketId = thsMarketId(pure)
        return try {
            val uri = Uri.parse("amihexin://command=GGFS&action=GGFS&stockcode=$pure&marketid=$marketId")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // With the package pinned, startActivity throws when that app is missing or cannot
                // handle the URI, which moves control to the next fallback.
                setPackage(THS_PACKAGE)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            try {
                val schemeUri = Uri.parse("amihexin://")
                val intent = Intent(Intent.ACTION_VIEW, schemeUri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setPackage(THS_PACKAGE)
                }
                context.startActivity(intent)
                true
            } catch (e2: Exception) {
                // A successful launch returns true from linkTHS itself; otherwise the browser page
                // is the last attempt, and false comes only if it also throws.
                if (launchApp(context, THS_PACKAGE, "同花顺")) return true
                try {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://stockpage.10jqka.com.cn/$pure/"))
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(webIntent)
                    true
                } catch (e3: Exception) { false }
            }
        }
    }

    /**
     * Unlike marketCode, only the 900 prefix of 9-codes maps to 1, so "920001" and "999999" both
     * give 2.
     */
    private fun thsMarketId(code: String): Int =
        if (code.startsWith("6") || code.startsWith("5") || code.startsWith("900")) 1 else 2

    /** 跳转东方财富App查看个股 */
    fun linkEastMoney(context: Context, code: String): Boolean {
        val pure = code.trim().padStart(6, '0')
        val mc = marketCode(pure)
        return try {
            val uri = Uri.parse("dfcf18://stock?market=$mc&code=$pure")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage(EM_PACKAGE)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            try {
                val uri2 = Uri.parse("eastmoney://stock?market=$mc&code=$pure")
                val intent2 = Intent(Intent.ACTION_VIEW, uri2).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setPackage(EM_PACKAGE)
                }
                context.startActivity(intent2)
                true
            } catch (e2: Exception) {
                if (launchApp(context, EM_PACKAGE, "东方财富")) return true
                try {
                    // Joins the market digit directly to the code, e.g. market 1 and "600000" give
                    // "1600000".
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://quote.eastmoney.com/unify/r/${mc}${pure}"))
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(webIntent)
                    true
                } catch (e3: Exception) { false }
            }
        }
    }

    /**
     * Returns false when the package has no launcher intent or starting it throws.
     */
    private fun launchApp(context: Context, packageName: String, appName: String): Boolean {
        return try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
                true
            } else false
        } catch (e: Exception) { false }
    }
}
