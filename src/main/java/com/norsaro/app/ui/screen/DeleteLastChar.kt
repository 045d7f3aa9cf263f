/*
 * Click handler that removes the last character from the input; empty input stays empty.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class DeleteLastChar(private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = input.value.dropLast(1)
    }
}
