/*
 * Follows one press on the remainBar chart and keeps the shared bar index in step with the pointer
 * until it lifts.
 */
package com.auction.app.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.auction.app.data.ChartData

// Maps the pointer's x position to a bar index while the pointer stays pressed.
suspend fun AwaitPointerEventScope.trackRemainBarTouch(chartData: ChartData, touchIdx: MutableIntState) {
    val down = awaitFirstDown()
    val bars = chartData.remainBar
    // With 3 bars over 90px, x=45 gives 45/90*3=1.5, which truncates to bar 1. coerceIn keeps
    // drags outside the chart on bars 0..2.
    touchIdx.intValue = (down.position.x / size.width * bars.size).toInt().coerceIn(0, bars.size - 1)
    while (true) {
        val event = awaitPointerEvent()
        // An event that carries no changes also ends the loop.
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        touchIdx.intValue = (change.position.x / size.width * bars.size).toInt().coerceIn(0, bars.size - 1)
    }
}
