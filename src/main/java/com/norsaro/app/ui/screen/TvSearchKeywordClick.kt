/*
 * Click handler that writes the chosen keyword into both the input and keyword states, then runs
 * onSearch with it.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState

internal class TvSearchKeywordClick(
    private val kw: String,
    private val onSearch: (String) -> Unit,
    private val input: MutableState<String>,
    private val keyword: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        input.value = kw
        keyword.value = kw
        onSearch(kw)
    }
}
