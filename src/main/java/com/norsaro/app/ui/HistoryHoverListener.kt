/*
 * Sets hoveredNav to "history" when hover turns on, and ignores hover loss.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

internal class HistoryHoverListener(
    private val hoveredNav: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(f: Boolean) { if (f) hoveredNav.value = "history" }
}
