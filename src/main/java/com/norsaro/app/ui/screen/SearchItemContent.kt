/*
 * Renders one search row: the typed text, or a muted placeholder when the input is blank, beside a
 * focusable box that hosts the search field, followed by a 1dp divider and spacing. Blank input
 * gives placeholder styling, surface box colours and a border-coloured divider. Non-blank input
 * switches to larger semibold text and primary colours. Clicking the box passes the current input
 * to onSearch, then copies it into keyword.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.borderColor
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primaryColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.surfaceHi
import com.norsaro.app.ui.textColor

@Composable
private fun SearchItemContent(
    onSearch: (String) -> Unit,
    input: MutableState<String>,
    keyword: MutableState<String>,
    loading: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each style choice tests isBlank, so whitespace-only input such as "  " still shows the
        // placeholder at 20sp.
        Text(
            if (input.value.isBlank()) "搜索" else input.value,
            color = if (input.value.isBlank()) mutedColor.copy(0.55f) else textColor,
            fontSize = if (input.value.isBlank()) 20.sp else 26.sp,
            fontWeight = if (input.value.isBlank()) FontWeight.Normal else FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // Reads input.value at click time rather than when remembered, so the current text is
        // sent; onSearch runs before keyword is updated.
        val onClick = remember(onSearch) {
            {
                onSearch(input.value)
                keyword.value = input.value
            }
        }
        FocusableBox(
            onClick,
            Modifier.height(38.dp),
            RoundedCornerShape(10.dp),
            1.04f,
            primaryColor,
            if (input.value.isBlank()) surfaceColor else primaryColor,
            if (input.value.isBlank()) surfaceHi else primaryColor
        ) {
            SearchFieldContent(loading = loading, input = input)
        }
    }
    VSpacer(10)
    // One-pixel divider whose colour follows the same blank test, switching to primary at 60%
    // alpha once text exists.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(color = if (input.value.isBlank()) borderColor else primaryColor.copy(0.6f))
    )
    VSpacer(18)
}

/** The search button's label: 搜索, or 搜索中… while a search runs. */
@Composable
private fun SearchFieldContent(loading: Boolean, input: MutableState<String>) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Text(if (loading) "搜索中…" else "搜索", color = if (input.value.isBlank()) textColor else Color.White, fontSize = 14.sp)
    }
}
