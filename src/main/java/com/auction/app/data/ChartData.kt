/*
 * Holds chart values: lists for price and change curves, volume and remaining bars with their
 * colour lists, time labels, and single values such as previous close and open price; every field
 * defaults to an empty list or 0.0.
 */
package com.auction.app.data

data class ChartData(
    val priceCurve: List<Double> = emptyList(),
    val changeCurve: List<Double> = emptyList(),
    val volBar: List<Double> = emptyList(),
    val remainBar: List<Double> = emptyList(),
    val timeData: List<String> = emptyList(),
    val preClose: Double = 0.0,
    val openPrice: Double = 0.0,
    val biddingChange: Double = 0.0,
    val jzzb: Double = 0.0,
    val ydb: Double = 0.0,
    val volColor: List<Int> = emptyList(),
    val remainColor: List<Int> = emptyList()
)
