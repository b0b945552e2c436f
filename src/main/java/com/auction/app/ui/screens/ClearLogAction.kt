package com.auction.app.ui.screens

/**
 * onClick lambda in LogPanel — invokes the onClear callback.
 */
internal class ClearLogAction(
    private val onClear: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This only forwards the click; clearing is done by the given callback.
        onClear()
    }
}
