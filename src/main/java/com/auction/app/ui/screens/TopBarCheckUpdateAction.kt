package com.auction.app.ui.screens

/**
 * onClick lambda in TopBar — invokes the onCheckUpdate callback.
 */
internal class TopBarCheckUpdateAction(
    private val onCheckUpdate: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // This only forwards the click to the onCheckUpdate callback given at construction.
        onCheckUpdate()
    }
}
