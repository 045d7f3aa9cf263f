/*
 * Adapts a per-Vod key function to a position-based one through items[index].
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private class VodItemKey(
    val key: (Vod) -> Any,
    val items: List<Vod>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
