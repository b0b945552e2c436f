package com.auction.app.data

/**
 * 统一的个股数据模型。
 */
data class StockItem(
    val rank: Int = 0,                 // 排名序号
    val code: String,                  // 股票代码 (如 002344)
    val name: String,                  // 股票名称
    val auctionChange: Double = 0.0,   // 竞价异动涨幅 (%)
    val auctionTurnover: Double = 0.0, // 竞价匹配金额
    val ztBuyAmount: String = "",      // 涨停封单额（字符串）
    val ztBuyRaw: Double = 0.0,        // 涨停封单数字
    val netAmount: Double = 0.0,       // 净额/大单净额
    val dongBi: Double = 0.0,          // 动比
    val realtimeChange: Double = 0.0,  // 实时盘口涨幅 %
    val floatCap: Double = 0.0,        // 流通市值
    val anomalyRatio: Double = 0.0,    // 剔除公告异常律动率 %
    val anomalyAmount: Double = 0.0,   // 剔除公告异常律动额
    val score: String = "",            // 竞价评分
    val morphType: String = "",         // 涨停形态
    val morphStars: String = "",         // 形态星级
    val lianban: String = "",           // 连板天数
    val boardStrength: String = "",     // 板块/封板强度
    val concept: String = "",           // 所属概念
    val boardZtCount: Int = 0,          // 板块涨停数
)
