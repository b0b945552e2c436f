/*
 * Holds the login screen's fixed labels and leading icons as shared composable lambdas, created
 * once and reused on every composition rather than rebuilt each time. The phone and password
 * entries each get a secondary-coloured label and an accent-blue icon. The guest button text stays
 * a plain RowScope lambda.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.textSecondary

/**
 * As an object, its values are built on first access and shared by every caller, so none of them
 * may capture screen state.
 */
object ComposableSingletonsLoginScreenKt {

    // 登录页面使用的常量lambda
    internal val phoneLabel = composableLambdaInstance(-173448246, false) @Composable { Text("手机号", color = textSecondary) }
    /**
     * A null content description leaves the icon unannounced by screen readers, so the label
     * carries the meaning.
     */
    internal val phoneIcon = composableLambdaInstance(-873514616, false) @Composable { Icon(Icons.Default.Person, null, tint = accentBlue) }
    internal val passwordLabel = composableLambdaInstance(-1990549311, false) @Composable { Text("密码", color = textSecondary) }
    internal val passwordIcon = composableLambdaInstance(-444465409, false) @Composable { Icon(Icons.Default.Lock, null, tint = accentBlue) }

    // RowScope 扩展lambda
    // 直接作 @Composable RowScope.() -> Unit：包进 composableLambdaInstance 再当 Function3 调用会抛 ClassCastException
    // （ComposableLambda 同时是 Function2..21，Kotlin 的元数检查认作 2 元）
    internal val guestButtonText: @Composable RowScope.() -> Unit = { Text("游客浏览", color = textSecondary, fontSize = 14.sp) }
}
