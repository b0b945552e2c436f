/*
 * Follows a pressed pointer across the volBar chart and publishes the bar under it through
 * touchIdx.
 */
package com.auction.app.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.auction.app.data.ChartData

// Maps the pointer's x position to a bar index while the pointer stays pressed.
suspend fun AwaitPointerEventScope.trackVolBarTouch(chartData: ChartData, touchIdx: MutableIntState) {
    val down = awaitFirstDown()
    val bars = chartData.volBar
    // Truncation picks the bar whose slice holds x: with 4 bars over 200px, x=199 maps to 3.98,
    // which gives bar 3.
    touchIdx.intValue = (down.position.x / size.width * bars.size).toInt().coerceIn(0, bars.size - 1)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        // Once the pointer lifts, the loop exits and touchIdx keeps the last selected bar.
        if (!change.pressed) break
        touchIdx.intValue = (change.position.x / size.width * bars.size).toInt().coerceIn(0, bars.size - 1)
    }
}
