/*
 * Follows one press on the change-curve chart, writing the curve index under the pointer into
 * shared state until release.
 */
package com.auction.app.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.auction.app.data.ChartData

// Maps the pointer's x position to a curve index while the pointer stays pressed.
suspend fun AwaitPointerEventScope.trackChangeCurveTouch(chartData: ChartData, touchIdx: MutableIntState) {
    val down = awaitFirstDown()
    val curve = chartData.changeCurve
    // Scales x by the width into an index; for example, x=150 on a 300px area with 10 points gives
    // 5. Drags past either edge clamp to the first or last point.
    touchIdx.intValue = (down.position.x / size.width * curve.size).toInt().coerceIn(0, curve.size - 1)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        // Releasing ends tracking and leaves the last index in touchIdx.
        if (!change.pressed) break
        touchIdx.intValue = (change.position.x / size.width * curve.size).toInt().coerceIn(0, curve.size - 1)
    }
}
