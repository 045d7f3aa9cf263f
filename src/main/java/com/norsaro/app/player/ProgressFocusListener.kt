/*
 * Copies the focus flag it receives into activity.progressFocused.
 */
package com.norsaro.app.player

internal class ProgressFocusListener(
    private val activity: PlayerActivity,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        activity.progressFocused = focused
    }
}
