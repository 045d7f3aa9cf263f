/*
 * Builds a three-row on-screen keyboard inside a lazy list item, where every key edits the one
 * shared input state. Letter keys from row1 to row3 and label keys from num1 and num2 append their
 * text. A 20.dp spacer splits each row into two groups, and the first row's right group holds a
 * backspace key and a clear key.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norsaro.app.ui.VSpacer

private class TvSearchRowsItem(
    private val gap: Dp,
    private val row1: List<Char>,
    private val keyH: Dp,
    private val keyW: Dp,
    private val input: MutableState<String>,
    private val row2: List<Char>,
    private val num1: List<String>,
    private val row3: List<Char>,
    private val num2: List<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                // remember(k) keeps one handler per key across recompositions; with input "ab",
                // pressing the key for 'c' gives "abc".
                row1.forEach { k -> TvKey(k.toString(), keyW, keyH, onClick = remember(k) { { input.value += k } }) }
                Spacer(Modifier.width(20.dp))
                // dropLast(1) on an empty string returns an empty string, so this key leaves empty
                // input unchanged.
                TvFuncKey("退格", 74.dp, keyH, onClick = remember { { input.value = input.value.dropLast(1) } })
                TvFuncKey("清空", 74.dp, keyH, onClick = remember { { input.value = "" } })
            }

            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                row2.forEach { k -> TvKey(k.toString(), keyW, keyH, onClick = remember(k) { { input.value += k } }) }
                Spacer(Modifier.width(20.dp))
                // Labels here are strings, so a press appends the whole label, which may be longer
                // than one character.
                num1.forEach { k -> TvKey(k, keyW, keyH, onClick = remember(k) { { input.value += k } }) }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                row3.forEach { k -> TvKey(k.toString(), keyW, keyH, onClick = remember(k) { { input.value += k } }) }
                Spacer(Modifier.width(20.dp))
                num2.forEach { k -> TvKey(k, keyW, keyH, onClick = remember(k) { { input.value += k } }) }
            }
        }

        VSpacer(22)
    }
}
