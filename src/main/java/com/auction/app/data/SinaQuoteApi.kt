/*
 * Fetches live quotes for a list of stock codes from an HTTP endpoint and maps each code to its
 * percent change from the previous close. The work runs on the IO dispatcher inside a suspend
 * call. Codes are sent in batches of 80, and each response line is parsed with a regex. The whole
 * call returns one Result: any exception in any batch turns it into a failure, and the changes
 * already collected are dropped.
 */
package com.auction.app.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 新浪实时行情
 */
object SinaQuoteApi {

    private const val TAG = "SinaQuote"

    /**
     * 批量获取实时行情，返回涨跌幅 Map<stockCode, changePercent>
     */
    suspend fun fetchRealtimeChanges(codes: List<String>): Result<Map<String, Double>> =
        withContext(Dispatchers.IO) {
            try {
                // An empty input returns at once without any network call.
                if (codes.isEmpty()) return@withContext Result.success(emptyMap())
                val result = mutableMapOf<String, Double>()

                // 每批请求 80 个代码
                codes.chunked(80).forEach { chunk ->
                    val query = chunk.joinToString(",") { c ->
                        val prefix = if (c.trim().take(1) in setOf("5", "6", "9")) "sh" else "sz"
                        "$prefix${c.trim()}"
                    }
                    // Codes starting with 5, 6 or 9 get the sh prefix and all others get sz, so 600000
                    // becomes sh600000 and 000001 becomes sz000001.
                    val url = URL("${System.getProperty("auction.quoteBase") ?: "https://hq.sinajs.cn"}/list=$query")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("Referer", "https://finance.sina.com.cn/")
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0")

                    val lines = try {
                        // The response is decoded as GBK, and disconnect in the finally block runs
                        // even when reading throws.
                        BufferedReader(InputStreamReader(conn.inputStream, "gbk")).use { it.readLines() }
                    } finally { conn.disconnect() }
                    lines.forEach { line ->
                        val m = Regex("""hq_str_(s[hz])(\d+)="(.+?)"""").find(line) ?: return@forEach
                        // Keys hold only the digits without the sh or sz prefix, and a code that
                        // appears twice keeps the last value parsed.
                        val code = m.groupValues[2]
                        val fields = m.groupValues[3].split(",")

                        if (fields.size >= 4) {
                            // 字段 2: 昨收 / 3: 现价
                            val yesterdayClose = fields[2].toDoubleOrNull() ?: 0.0
                            val currentPrice = fields[3].toDoubleOrNull() ?: 0.0
                            // A previous close that is zero or unparseable leaves the code out of
                            // the map instead of dividing by zero.
                            if (yesterdayClose > 0) {
                                val changePct = ((currentPrice / yesterdayClose) - 1.0) * 100.0
                                // Rounds to two decimals: a close of 10.00 and a price of 10.5678
                                // give 5.678, times 100 is 567.8, which rounds to 568, so the
                                // value stored is 5.68.
                                result[code] = Math.round(changePct * 100.0) / 100.0
                            }
                        }
                    }
                }

                Log.d(TAG, "获取到 ${result.size} 只股票实时涨幅")
                Result.success(result)
            } catch (e: Exception) {
                Log.e(TAG, "获取实时涨幅失败: ${e.message}", e)
                Result.failure(e)
            }
        }
}
