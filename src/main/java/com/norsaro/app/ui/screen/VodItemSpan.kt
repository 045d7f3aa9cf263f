/*
 * Adapts a per-Vod span function to the grid's (scope, index) span signature by looking up
 * items[index] and passing the same scope through.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.norsaro.app.data.model.Vod

private class VodItemSpan(
    val span: (LazyGridItemSpanScope, Vod) -> GridItemSpan,
    val items: List<Vod>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
