/*
 * Copies the password of the add-user result given at construction to the clipboard as an
 * AnnotatedString with no styling.
 */
package com.auction.app.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.auction.app.data.ApiClient

/** 复制密码 */
internal class AdminPanelCopyPassword(private val clipboard: ClipboardManager, private val result: ApiClient.AddUserResult) : Function0<Unit> {
    override operator fun invoke() {
        clipboard.setText(AnnotatedString(result.password))
    }
}
