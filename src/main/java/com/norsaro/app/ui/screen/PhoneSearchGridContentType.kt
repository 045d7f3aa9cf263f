/*
 * Adapts a per-video content type function into index lookups on the list.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private fun phoneSearchGridContentType(
    contentType: (Vod) -> Any?,
    items: List<Vod>
): (Int) -> Any? {
    return { contentType(items[it]) }
}
