/*
 * Click handler that appends the whole string n, of any length, to the input; an empty n leaves it
 * unchanged.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class AppendStringA(private val n: String, private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = input.value + n
    }
}
