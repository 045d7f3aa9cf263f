/*
 * Adapts a per-video key function into index lookups on the list.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private fun phoneSearchGridKey(
    key: (Vod) -> Any,
    items: List<Vod>
): (Int) -> Any {
    return { key(items[it]) }
}
