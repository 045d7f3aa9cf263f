/*
 * Click handler that appends its one character to the end of the shared input state.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class AppendCharB(private val ch: Char, private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = input.value + ch
    }
}
