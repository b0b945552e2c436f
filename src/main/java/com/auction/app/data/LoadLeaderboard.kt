/*
 * Builds one leaderboard request from the view's cached meta entry, then parses the columns and
 * rows into display cells and wraps the outcome in a Result. A server-side refusal still returns
 * success, with an error message and empty rows, and may set the shared ApiClient.sessionRejected
 * flag. Only thrown exceptions become failures.
 */
package com.auction.app.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 单 view 榜单：GET <api>?view=&date=&sort=&dir=desc
suspend fun ApiClient.loadLeaderboard(view: String, date: String): Result<ApiClient.LeaderboardData> =
    withContext(Dispatchers.IO) {
        try {
            val entry = ApiClient._viewMeta[view]
            // meta 里没有 api 时按 view 名回退
            val apiUrl = entry?.api.orEmpty().ifEmpty {
                // This is used only when meta has no entry or a blank api. Any unlisted view name
                // falls to /api/hongxing.
                when (view) {
                    "yijiner" -> "/api/yijiner"
                    "weipan" -> "/api/weipan"
                    "kzz" -> "/api/kzz"
                    "weipan2" -> "/api/weipan2"
                    "chuangye" -> "/api/chuangye"
                    else -> "/api/hongxing"
                }
            }
            // meta 的 sort 为空或以 "_" 开头时回退到评分
            val defaultSort = "评分"
            val metaSort = entry?.sort.orEmpty()
            // For example, a meta sort of "涨幅" is used as is, while "" or "_rank" both become
            // "评分".
            val sortKey = if (metaSort.isNotEmpty() && !metaSort.startsWith("_")) metaSort else defaultSort
            val enc = { s: String -> Uri.encode(s) }
            // 用 getAllowError，成败由响应里的 success/error 字段判断
            val url = "$apiUrl?view=${enc(view)}&date=${enc(date)}&sort=${enc(sortKey)}&dir=desc"
            val resp = JSONObject(ApiClient.getAllowError(url))
            val colsArr = resp.optJSONArray("columns")
            val columns = mutableListOf<String>()
            // Columns are read before the success check, so even an error result reports them. A
            // missing array leaves the list empty.
            if (colsArr != null) for (i in 0 until colsArr.length()) columns += colsArr.optString(i, "")
            if (!resp.optBoolean("success", false)) {
                val err = resp.optString("error", "榜单暂不可用")
                val needLogin = resp.optBoolean("need_login", false)
                // 需要登录时标记会话被拒
                if (needLogin) ApiClient.sessionRejected = true
                return@withContext Result.success(
                    ApiClient.LeaderboardData(view, columns, emptyList(), "", err, needLogin)
                )
            }
            // count_label wins. Otherwise a rank_label of "涨幅" yields "涨幅 第1名", and if neither is
            // present the label is empty.
            val cnt = resp.optString("count_label", "").ifEmpty {
                val rl = resp.optString("rank_label", "")
                if (rl.isNotEmpty()) "$rl 第1名" else ""
            }
            val rowsArr = resp.optJSONArray("rows")
            val rows = mutableListOf<List<ApiClient.LbCell>>()
            if (rowsArr != null) {
                for (r in 0 until rowsArr.length()) {
                    // Entries that are not JSON objects are skipped, so there can be fewer rows
                    // than the array has entries.
                    val rowObj = rowsArr.optJSONObject(r) ?: continue
                    val cells = mutableListOf<ApiClient.LbCell>()
                    // Cells follow column order, giving one cell per column. Keys absent from the
                    // row produce empty cells.
                    for (c in columns) {
                        val v = rowObj.opt(c)
                        cells += when {
                            v == null || v == JSONObject.NULL -> ApiClient.LbCell("")
                            // Numbers keep both the fmtNum text and the raw double, while booleans
                            // and other values get text only.
                            v is Number -> { val d = v.toDouble(); ApiClient.LbCell(ApiClient.fmtNum(d), d) }
                            v is Boolean -> ApiClient.LbCell(if (v) "是" else "否")
                            else -> ApiClient.LbCell(v.toString())
                        }
                    }
                    rows += cells
                }
            }
            // A null error marks the data usable, which is the condition fetchViewReady tests.
            Result.success(ApiClient.LeaderboardData(view, columns, rows, cnt, null))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
