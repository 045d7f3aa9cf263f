package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

private class HistoryHoverListener(
    private val hoveredNav: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(f: Boolean) { if (f) hoveredNav.setValue("history") }
}
