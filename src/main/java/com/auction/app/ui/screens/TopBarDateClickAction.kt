package com.auction.app.ui.screens

/**
 * onClick lambda in TopBar — invokes the onDateClick callback.
 */
internal class TopBarDateClickAction(
    private val onDateClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This forwards the click to the callback captured when the action was built.
        onDateClick()
    }
}
