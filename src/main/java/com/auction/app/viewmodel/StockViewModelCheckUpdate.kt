/*
 * Compares the installed version code with the server's published one, then shows an update
 * dialog, writes a log line, or stays silent. A manual check gives feedback on every path. An
 * automatic check is silent on fetch failure or when the app is current, and it only logs a
 * version already prompted.
 */
package com.auction.app.viewmodel

import android.content.Context
import com.auction.app.data.ApiClient
import com.auction.app.data.AppUpdate
import com.auction.app.data.UserPrefs
import kotlinx.coroutines.flow.update

internal suspend fun StockViewModel.checkUpdate(ctx: Context, manual: Boolean) {
    val code = AppUpdate.localVersionCode(ctx)
    val name = AppUpdate.localVersionName(ctx)
    // The local version name is published before the fetch, so it appears even if the fetch fails.
    _uiState.update { it.copy(localVersion = name) }

    // Any failed result becomes null, so every fetch error takes the same branch.
    val remote = ApiClient.fetchAppVersion().getOrNull()
    if (remote == null) {
        if (manual) _uiState.update {
            it.copy(logMessages = it.logMessages + "检查更新失败：网络不通或服务端未发布版本信息")
        }
        return
    }
    // Equal codes count as current; for example, local 12 and remote 12 return here.
    if (remote.versionCode <= code) {
        if (manual) _uiState.update {
            it.copy(logMessages = it.logMessages + "已是最新版本 v$name")
        }
        return
    }

    // 有新版本：手动检查直接弹窗；自动检查时若该版本已提示过，则只记日志。
    if (!manual && UserPrefs.updateShownCode(ctx) >= remote.versionCode) {
        _uiState.update {
            it.copy(
                logMessages = it.logMessages +
                    "有新版本 v${remote.version}（已提示过，可在右上角「检查更新」重看）"
            )
        }
        return
    }
    // Setting updateInfo brings up the dialog; for example, local 12, remote 13, last shown 12
    // reaches here.
    _uiState.update {
        it.copy(
            updateInfo = remote,
            logMessages = it.logMessages + "发现新版本 v${remote.version}（当前 v$name）",
        )
    }
}
