/*
 * Turns a per-video span function into the index-based form a lazy grid expects, resolving each
 * index against the given list.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.norsaro.app.data.model.Vod

private fun phoneSearchGridSpan(
    span: (LazyGridItemSpanScope, Vod) -> GridItemSpan,
    items: List<Vod>
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    return { scope, index -> span(scope, items[index]) }
}
