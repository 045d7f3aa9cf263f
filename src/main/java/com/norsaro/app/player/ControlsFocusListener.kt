/*
 * Sets activity.controlsFocused when the focused node or any of its children has focus.
 */
package com.norsaro.app.player

import androidx.compose.ui.focus.FocusState

internal class ControlsFocusListener(
    private val activity: PlayerActivity,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        activity.controlsFocused = focusState.hasFocus
    }
}
