package com.auction.app.ui.components

/**
 * 日期类型
 */
enum class DayType { WEEKDAY, WEEKEND, HOLIDAY, WORKDAY }
