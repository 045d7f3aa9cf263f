/*
 * Click handler that resets the shared input state to an empty string, whatever it held.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class ClearInput(private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = ""
    }
}
