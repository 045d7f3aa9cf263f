/*
 * Draws one subcategory chip labeled subNames[sub[index]], marked selected when that value equals
 * st.subIndex; its lambda stores the value as subIndex.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norsaro.app.ui.Chip

@Composable
private fun SubItemContent(
    scope: LazyItemScope,
    index: Int,
    sub: List<Int>,
    subNames: List<String>,
    st: CateState
) {
    val v = sub[index]
    Chip(subNames[v], v == st.subIndex) { st.subIndex = v }
}
