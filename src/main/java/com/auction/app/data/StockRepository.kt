/*
 * Supplies stock lists and mini-chart data by asking ApiClient first and falling back to randomly
 * generated data. loadStocks turns any thrown exception into a successful generated list.
 * loadMiniCharts passes the exception on as a failure instead. getChartForStock then fills in any
 * code missing from a chart map at lookup time. Generated values come from kotlin.random.Random on
 * each call, so they differ from call to call, and the object keeps no state between calls.
 */
package com.auction.app.data

import kotlin.random.Random

object StockRepository {

    /** 生成或加载股票列表 */
    suspend fun loadStocks(date: String): Result<List<StockItem>> {
        return try {
            // The client's Result is returned unchanged, including a failure it returns itself;
            // only a thrown exception reaches the fallback.
            ApiClient.loadStocks(date)
        } catch (e: Exception) {
            val mockStocks = generateMockStocks(date)
            Result.success(mockStocks)
        }
    }

    /** 加载迷你图数据 */
    suspend fun loadMiniCharts(date: String): Result<Map<String, ChartData>> {
        return try {
            ApiClient.loadMiniCharts(date)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 获取或生成单只股票的迷你图 */
    fun getChartForStock(stock: StockItem, charts: Map<String, ChartData>): ChartData {
        // A code missing from the map gets a freshly generated chart, so repeated calls for the
        // same stock give different charts unless the caller keeps the first one.
        return charts[stock.code] ?: generateMockChart(stock)
    }

    /** 生成模拟股票数据 */
    fun generateMockStocks(dateStr: String): List<StockItem> {
        val baseNames = listOf(
            "四川长虹" to "600839", "中科曙光" to "603019", "赛力斯" to "601127",
            "浪潮信息" to "000977", "中际旭创" to "300308", "光迅科技" to "002281",
            "北方华创" to "002371", "韦尔股份" to "603501", "海光信息" to "688041",
            "寒武纪" to "688256", "紫光国微" to "002049", "兆易创新" to "603986",
            "澜起科技" to "688008", "卓胜微" to "300782", "北京君正" to "300223",
            "景嘉微" to "300474", "龙芯中科" to "688047", "芯原股份" to "688521",
            "拓维信息" to "002261", "润和软件" to "300339", "软通动力" to "301236",
            "常山北明" to "000158", "中国软件" to "600536", "麒麟信安" to "688152",
            "宝信软件" to "600845", "中科星图" to "688568", "航天宏图" to "688066",
            "金山办公" to "688111", "福昕软件" to "688095", "用友网络" to "600588",
        )

        val sectors = listOf(
            "芯片;半导体;国产替代",
            "军工;国防;航天",
            "人工智能;AI;算力",
            "光模块;通信;5G",
            "机器人;自动化;工业母机",
            "新能源;锂电;储能",
            "信创;软件;操作系统",
            "数据要素;数字经济;大数据",
            "消费电子;苹果产业链",
            "医疗器械;创新药;生物",
            "光伏;风电;绿电",
            "汽车;智能驾驶;无人驾驶",
        )

        val morphTypes = listOf("A", "B", "C", "D", "E", "F", "G", "")
        val stars = listOf("***", "**", "*", "")

        // Ranks follow list order, so the first pair is rank 1 and the last of the 30 is rank 30.
        return baseNames.mapIndexed { index, (name, code) ->
            val isGrowthBoard = !code.startsWith("60") && !code.startsWith("00")
            val auctionChange = Random.nextDouble(-2.0, 9.0)
            // auctionChange is drawn from [-2, 9), so the 15 bound never applies and both branches
            // reduce to a non-negative change; for example, -1.3 gives "未参与".
            val aqCap = if (isGrowthBoard) (auctionChange >= 0 && auctionChange <= 15) else (auctionChange >= 0 && auctionChange <= 9)
            // When aqCap holds, about 70% of stocks get a score from 40 to 97.
            val aqStr = if (aqCap && Random.nextFloat() > 0.3) Random.nextInt(40, 98).toString() else "未参与"

            val morphType = morphTypes[Random.nextInt(morphTypes.size)]
            // A star is only drawn when a morph type letter was chosen.
            val star = if (morphType.isNotEmpty()) stars[Random.nextInt(stars.size)] else ""
            // With this range, formatZtBuy always takes its 万 branch; for example, 2345.6 becomes
            // "2345.60万" while ztBuyRaw keeps the unformatted number.
            val ztBuy = Random.nextDouble(100.0, 8000.0)

            StockItem(
                rank = index + 1,
                code = code,
                name = name,
                auctionChange = String.format("%.2f", auctionChange).toDouble(),
                auctionTurnover = String.format("%.2f", Random.nextDouble(0.5, 12.0)).toDouble(),
                ztBuyAmount = formatZtBuy(ztBuy),
                ztBuyRaw = ztBuy,
                netAmount = String.format("%.0f", Random.nextDouble(-2000.0, 3000.0)).toDouble(),
                dongBi = String.format("%.2f", Random.nextDouble(-5.0, 15.0)).toDouble(),
                realtimeChange = String.format("%.2f", Random.nextDouble(-5.0, 10.0)).toDouble(),
                floatCap = String.format("%.1f", Random.nextDouble(30.0, 500.0)).toDouble(),
                anomalyRatio = if (Random.nextFloat() > 0.35) String.format("%.1f", Random.nextDouble(1.0, 20.0)).toDouble() else 0.0,
                anomalyAmount = String.format("%.0f", Random.nextDouble(0.0, 1500.0)).toDouble(),
                score = aqStr,
                morphType = morphType,
                morphStars = star,
                lianban = if (Random.nextFloat() > 0.65) "${Random.nextInt(2, 5)}板" else "",
                boardStrength = if (Random.nextFloat() > 0.5) Random.nextInt(30, 99).toString() else "",
                concept = sectors[Random.nextInt(sectors.size)],
                boardZtCount = Random.nextInt(1, 8)
            )
        }
    }

    /** 生成模拟迷你图数据 */
    fun generateMockChart(stock: StockItem): ChartData {
        val basePrice = Random.nextDouble(5.0, 50.0)
        // The price the auction ends at, e.g. auctionChange 4.0 gives basePrice × 1.04.
        val finalPrice = basePrice * (stock.auctionChange / 100.0 + 1.0)

        // There are 61 points, t = 0..60, and the change ramps linearly from 0 to auctionChange
        // percent, with up to ±0.5 points of noise; for auctionChange 4.0 at t = 30, this gives
        // 2.0 ± 0.5.
        val priceChanges = (0..60).map { t ->
            val progress = t.toDouble() / 60
            val noise = Random.nextDouble(-0.005, 0.005)
            (stock.auctionChange / 100.0 * progress + noise) * 100.0
        }

        // Converts each percent back to a price relative to basePrice, so the last point lies near
        // finalPrice.
        val priceHistory = priceChanges.map { (it / 100.0 + 1.0) * basePrice }

        return ChartData(
            priceCurve = priceHistory,
            changeCurve = priceChanges,
            volBar = priceHistory.map { Random.nextDouble(50.0, 2000.0) },
            remainBar = priceHistory.map { -Math.abs(Random.nextDouble(50.0, 500.0)) },
            // 09:15:00 起每 10 秒一个时间点
            timeData = (0..60).map { t ->
                String.format("09:%02d:%02d", 15 + t * 10 / 60, t * 10 % 60)
            },
            preClose = basePrice,
            openPrice = finalPrice,
            biddingChange = stock.auctionChange,
            jzzb = Random.nextDouble(5.0, 25.0),
            ydb = Random.nextDouble(2.0, 15.0),
        )
    }

    private fun formatZtBuy(value: Double): String {
        // Inputs of 10000 or more are divided by 10000 and shown with 亿, so 12345 becomes "1.23亿";
        // inputs from 1 up to that are printed unchanged with 万.
        return when {
            value >= 10000 -> String.format("%.2f亿", value / 10000)
            value >= 1 -> String.format("%.2f万", value)
            else -> String.format("%.2f", value)
        }
    }
}
