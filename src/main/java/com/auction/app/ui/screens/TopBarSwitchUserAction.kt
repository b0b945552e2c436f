package com.auction.app.ui.screens

/**
 * onClick lambda in TopBar — invokes the onSwitchUser callback.
 */
internal class TopBarSwitchUserAction(
    private val onSwitchUser: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This only forwards the click to the onSwitchUser callback given at construction.
        onSwitchUser()
    }
}
