/*
 * Adapts a per-Vod content-type function to a position-based one using items[index].
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private class VodItemContentType(
    val contentType: (Vod) -> Any?,
    val items: List<Vod>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
