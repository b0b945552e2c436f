package com.auction.app.ui.screens

/**
 * Empty lambda used by TopBar.
 */
internal object TopBarNoOpOne : () -> Unit {
    /**
     * This does nothing, so the control that uses it has no click effect.
     */
    override fun invoke() {
    }
}
