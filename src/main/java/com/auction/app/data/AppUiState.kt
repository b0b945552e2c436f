/*
 * Holds, in one immutable value, everything the screens need: login and guest or admin status,
 * admin panel lists and messages, the dated stock list with its sort column and direction,
 * multi-view and leaderboard data with mini charts, the selected stock detail, settings,
 * navigation target, update info and the battery prompt.
 */
package com.auction.app.data

/**
 * Every field has a default, so AppUiState() starts logged out, with the login screen shown,
 * sorted by "score" descending in the "main" view. Changes come from data-class copy(). Nothing
 * ties the flags to their data, so showDetail can be true while selectedStock is null.
 */
data class AppUiState(
    val isLoggedIn: Boolean = false,
    val isGuest: Boolean = false,
    val isAdmin: Boolean = false,
    val loginError: String? = null,
    val showLogin: Boolean = true,
    val userPhone: String = "",
    val canLoadToday: Boolean = true,
    val showAdminPanel: Boolean = false,
    val adminUsers: List<ApiClient.UserEntry> = emptyList(),
    val adminLicenses: List<ApiClient.LicenseEntry> = emptyList(),
    val adminBans: List<ApiClient.BanEntry> = emptyList(),
    val adminMsg: String? = null,
    val adminLoading: Boolean = false,
    val addUserResult: ApiClient.AddUserResult? = null,
    val dateStr: String = "",
    val stocks: List<StockItem> = emptyList(),
    val isLoading: Boolean = false,
    val logMessages: List<String> = emptyList(),
    val sortColumn: String = "score",
    val sortDescending: Boolean = true,
    // Multi-view
    val viewMode: String = "main",
    val views: List<ApiClient.ViewEntry> = emptyList(),
    val allowedViews: List<String> = emptyList(),
    val leaderboard: ApiClient.LeaderboardData? = null,
    val leaderboardLoading: Boolean = false,
    val miniCharts: Map<String, ChartData> = emptyMap(),
    // Detail
    val selectedStock: StockItem? = null,
    val selectedChart: ChartData? = null,
    val showDetail: Boolean = false,
    val showCalendar: Boolean = false,
    // Preferences
    val showSettings: Boolean = false,
    val alertEnabled: Boolean = false,
    // Navigation
    val pendingView: String? = null,
    // Update check
    val updateInfo: ApiClient.AppVersion? = null,
    val localVersion: String = "",
    // Battery-optimization prompt
    val askBatteryOpt: Boolean = false,
)
