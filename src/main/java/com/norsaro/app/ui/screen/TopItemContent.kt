/*
 * Draws one top category chip; its label is looked up by the value top[index], not by the
 * position.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.ui.Chip

@Composable
private fun TopItemContent(
    scope: LazyItemScope,
    index: Int,
    top: List<Int>,
    topNames: List<String>,
    st: CateState
) {
    val v = top[index]
    // Besides setting topIndex, the lambda resets subIndex to 0.
    Chip(topNames[v], v == st.topIndex) { st.topIndex = v; st.subIndex = 0 }
}
