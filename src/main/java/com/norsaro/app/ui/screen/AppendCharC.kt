/*
 * Click handler that appends its one character, so "x" plus 'y' becomes "xy" in input.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class AppendCharC(private val ch: Char, private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = input.value + ch
    }
}
