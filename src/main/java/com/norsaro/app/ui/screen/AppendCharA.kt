/*
 * Click handler that appends its single character to the shared input, so "ab" plus 'c' gives
 * "abc".
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class AppendCharA(private val ch: Char, private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = input.value + ch
    }
}
