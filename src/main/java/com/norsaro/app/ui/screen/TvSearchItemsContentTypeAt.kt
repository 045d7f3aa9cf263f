/*
 * Index adapter for content types: it reads items at the index and returns contentType of that
 * item.
 */
package com.norsaro.app.ui.screen

class TvSearchItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
