// Stand-in for the backend server's day data: the auction list (/api/data/auction), charts (/api/chart),
// the main board (/api/liveboard), the view boards (/api/data/hongxing, /api/query/ranked) and the trading
// calendar. Everything is computed per request from the raw numbers in stubs/data/days/*.json.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

object Days {
    private val FMT = DateTimeFormatter.BASIC_ISO_DATE

    /** One stock of one day: raw fields from the file, the rest computed. */
    class Stock(o: JSONObject, val times: List<String>) {
        val code: String = o.getString("code")
        val name: String = o.getString("name")
        val preClose = o.getDouble("pre")
        val now = o.getDouble("now")                  // 现价（实时）
        val floatCap = o.getDouble("cap")             // 流通市值，亿
        val prevAmt = o.getDouble("prevAmt")          // 昨日成交额，万
        val ztBuy = o.getDouble("zt")                 // 涨停委买额，万
        val net = o.getDouble("net")                  // 竞价净额，万
        val anomaly = o.getDouble("anomaly")          // 异动金额，万
        val lianban: String = o.optString("lb")
        val concept: String = o.optString("concept")
        val morph: String = o.optString("morph")
        val stars: String = o.optString("stars")
        val price = nums(o.getJSONArray("p"))         // 竞价价格序列
        val vol = nums(o.getJSONArray("v"))           // 每点匹配量，手
        val remain = nums(o.getJSONArray("r"))        // 未匹配量，手（正=买，负=卖）

        val open get() = price.last()
        /** 竞价累计成交额序列，万 */
        val cumAmount: List<Double> get() = price.indices.runningFold(0.0) { a, i -> a + vol[i] * price[i] * 100 / 1e4 }.drop(1)
        val amount get() = cumAmount.last()
        val auctionChg get() = pct(open)
        val realtimeChg get() = pct(now)
        val turnover get() = amount / (floatCap * 1e4) * 100
        /**
         * Only two price bands are applied here: 20% for codes starting 30 or 68, and 10% for
         * every other code. Under the exchanges' rules, ST shares on the main boards are limited
         * to 5% and Beijing exchange shares to 30%, but both get 10% here.
         */
        val limitUp get() = r2(preClose * (if (code.startsWith("30") || code.startsWith("68")) 1.2 else 1.1))
        val atLimit get() = open >= limitUp
        val sector: String get() = concept.substringBefore(';')
        /** 竞价评分：由竞价涨幅、换手、净额、封单算出 */
        val score: Int get() = (50 + 3 * auctionChg + 8 * minOf(turnover, 3.0) + net / 200 + (if (ztBuy > 0) 5 else 0))
            .roundToInt().coerceIn(0, 99)

        fun pct(p: Double) = r2((p / preClose - 1) * 100)
    }

    fun norm(date: String) = date.replace("-", "").trim()
    fun today(): String = LocalDate.now().format(FMT)
    private fun parse(d: String): LocalDate? = runCatching { LocalDate.parse(norm(d), FMT) }.getOrNull()

    fun isTradingDay(d: String): Boolean {
        val ld = parse(d) ?: return false
        val cal = JSONObject(read("calendar.json"))
        // 周末休市，除非日历的 open_days 列出该日
        if (ld.dayOfWeek == DayOfWeek.SATURDAY || ld.dayOfWeek == DayOfWeek.SUNDAY) {
            val open = cal.optJSONArray("open_days") ?: return false
            return (0 until open.length()).any { open.getString(it) == ld.format(FMT) }
        }
        val hol = cal.getJSONArray("holidays")
        return (0 until hol.length()).none { hol.getString(it) == ld.format(FMT) }
    }

    /** 不晚于 d 的最近交易日 */
    fun lastTradingDay(d: String): String {
        var ld = parse(d) ?: LocalDate.now()
        repeat(30) { if (isTradingDay(ld.format(FMT))) return ld.format(FMT); ld = ld.minusDays(1) }
        return ld.format(FMT)
    }

    /** 当日个股；非交易日为空；无专属文件的交易日用 default.json */
    fun stocks(date: String): List<Stock> {
        val d = norm(date)
        if (!isTradingDay(d)) return emptyList()
        val f = File(StubServer.dir, "days/$d.json").takeIf { it.isFile } ?: File(StubServer.dir, "days/default.json")
        val o = JSONObject(f.readText(Charsets.UTF_8))
        val times = o.getJSONArray("times").let { a -> (0 until a.length()).map { a.getString(it) } }
        val arr = o.getJSONArray("stocks")
        return (0 until arr.length()).map { Stock(arr.getJSONObject(it), times) }
    }

    /** GET /api/data/auction：竞价列表，按 _score 降序 */
    fun auction(date: String): JSONArray {
        val all = stocks(date)
        val out = JSONArray()
        for (s in all.sortedByDescending { it.score }) {
            val peers = all.filter { it.sector == s.sector }
            out.put(JSONObject()
                .put("代码", s.code).put("名称", s.name)
                .put("竞价涨幅%", s.auctionChg).put("竞价换手%", r2(s.turnover))
                .put("涨停买额", if (s.ztBuy > 0) wan(s.ztBuy) else "").put("_涨停委买额_万", s.ztBuy)
                .put("竞价净额_万", s.net)
                .put("动比", r2(s.remain.last() / s.vol.last()))
                .put("实时涨幅%", s.realtimeChg).put("流通市值_亿", s.floatCap)
                .put("异动比", r2(s.anomaly / s.amount * 100)).put("异动金额", s.anomaly)
                .put("_score", s.score.toString())
                .put("_morph_type", s.morph).put("morphStars", s.stars).put("连板", s.lianban)
                .put("板块强度", (50 + 10 * peers.map { it.auctionChg }.average()).roundToInt().coerceIn(0, 99).toString())
                .put("概念板块", s.concept)
                .put("_竞价涨停板块数", peers.count { it.atLimit }))
        }
        return out
    }

    /** GET /api/chart：codes=* 为全部；call=1 另带集合竞价的未匹配量与竞占昨比 */
    fun charts(date: String, codes: String, call: Boolean): JSONObject {
        val want = codes.split(",").map { it.trim() }.toSet()
        val data = JSONObject()
        for (s in stocks(date)) {
            if ("*" !in want && s.code !in want) continue
            val c = JSONObject()
                .put("time", JSONArray(s.times)).put("price", JSONArray(s.price))
                .put("curve", JSONArray(s.price.map { s.pct(it) }))
                .put("vol", JSONArray(s.vol))
                .put("volColor", JSONArray(s.price.indices.map { i -> updown(s.price[i] - (if (i == 0) s.preClose else s.price[i - 1])) }))
                .put("preClose", s.preClose)
            if (call) c.put("remain", JSONArray(s.remain))
                .put("remainColor", JSONArray(s.remain.map { updown(it) }))
                .put("jzzb", JSONArray(s.cumAmount.map { r2(it / s.prevAmt * 100) }))
            data.put(s.code, c)
        }
        return JSONObject().put("data", data)
    }

    /** POST /api/liveboard：主力评分榜，评分不低于 main 视图 rule.minScore 的入选 */
    fun liveboard(date: String): JSONObject {
        val all = stocks(date)
        val min = view("main")?.optJSONObject("rule")?.optInt("minScore", 70) ?: 70
        val rows = JSONArray()
        for (s in all.filter { it.score >= min }.sortedByDescending { it.score }) {
            rows.put(JSONObject().put("code", s.code).put("name", s.name).put("by", "_score")   // 入选依据：评分线
                .put("xphase", if (s.net >= 0) "一致" else "分歧")
                .put("timing", "+" + (s.cumAmount.last() / s.prevAmt * 20).roundToInt())
                .put("summary", "竞价${fmt(s.auctionChg)}% 换手${fmt(r2(s.turnover))}% 净额${fmt(s.net)}万")
                .put("lgbScore", r2(0.6 * s.score + 4 * s.auctionChg))
                .put("xgbAll", r2(s.score * (1 + s.turnover / 100)))
                .put("xgbScore", r2(s.score + s.net / 500))
                .put("_score", s.score))
        }
        val o = JSONObject().put("date", norm(date)).put("rows", rows).put("has_picks", rows.length() > 0)
            .put("_job", JSONObject().put("src", "cache").put("by", "").put("sid", "").put("reused", 0))
        if (rows.length() == 0) o.put("reason", if (all.isEmpty()) "非交易日" else "无符合条件标的")
        return o
    }

    fun view(id: String): JSONObject? {
        val a = JSONArray(read("views.json"))
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
    }

    /** GET /api/views：视图清单（去掉服务端自用的 rule） */
    fun viewList(): JSONArray {
        val a = JSONArray(read("views.json"))
        for (i in 0 until a.length()) a.getJSONObject(i).remove("rule")
        return a
    }

    /**
     * 视图榜：按 rule 筛选（板块前缀、竞价涨幅区间、封单、连板），视图评分 = 竞价评分 + w × 实时涨幅，取前 top。
     * ranked=true 按评分降序（重排结果），否则按代码（入库快照顺序）。rule.phase2：评分达标记「尾盘二」，其余「尾盘一」。
     * 无连板的票「连板」格为 null。
     */
    fun viewTable(date: String, v: JSONObject, ranked: Boolean): JSONObject {
        val rule = v.optJSONObject("rule") ?: JSONObject()
        val boards = rule.optJSONArray("boards")?.let { b -> (0 until b.length()).map { b.getString(it) } }
        val w = rule.optDouble("w", 1.0)
        fun vs(s: Stock) = r2(s.score + w * s.realtimeChg)
        val picked = stocks(date).filter { s ->
            (boards == null || boards.any { s.code.startsWith(it) }) &&
                s.auctionChg >= rule.optDouble("min", -100.0) && s.auctionChg <= rule.optDouble("max", 100.0) &&
                (!rule.optBoolean("zt") || s.ztBuy > 0) &&
                (!rule.has("lb") || s.lianban == rule.getString("lb"))
        }.sortedByDescending { vs(it) }.take(rule.optInt("top", 5))
        val ordered = if (ranked) picked else picked.sortedBy { it.code }
        val rows = JSONArray()
        ordered.forEachIndexed { i, s ->
            val phase = if (rule.has("phase2")) (if (vs(s) >= rule.getDouble("phase2")) "尾盘二-" else "尾盘一-") else ""
            // 无连板的票该格为 null（缺值）
            rows.put(JSONArray(listOf("$phase${i + 1}", s.code, s.name, fmt(vs(s)), fmt(s.auctionChg), fmt(s.realtimeChg), fmt(s.floatCap), s.lianban.ifEmpty { null })))
        }
        val o = JSONObject().put("columns", JSONArray(listOf("序号", "代码", "名称", "评分", "竞价涨幅", "实时涨幅", "流通市值", "连板")))
            .put("rows", rows).put("status", "done")
        if (ranked) o.put("ranked", 1)
        return o
    }

    internal fun read(name: String) = File(StubServer.dir, name).readText(Charsets.UTF_8)
    private fun nums(a: JSONArray) = (0 until a.length()).map { a.getDouble(it) }
    private fun r2(v: Double) = Math.round(v * 100) / 100.0
    private fun updown(d: Double) = if (d > 0) 1 else if (d < 0) 2 else 0
    private fun fmt(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
    private fun wan(v: Double) = if (v >= 10000) String.format(Locale.US, "%.2f亿", v / 10000) else String.format(Locale.US, "%.0f万", v)
}
