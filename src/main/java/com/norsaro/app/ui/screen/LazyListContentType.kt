/*
 * Maps a lazy list index to its item's content type by applying the given function to that item.
 */
package com.norsaro.app.ui.screen

private class LazyListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
