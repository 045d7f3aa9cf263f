/*
 * Click handler that appends string n to the input, so "12" plus "3" gives "123".
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

private class AppendStringB(private val n: String, private val input: MutableState<String>) : () -> Unit {
    override fun invoke() {
        input.value = input.value + n
    }
}
