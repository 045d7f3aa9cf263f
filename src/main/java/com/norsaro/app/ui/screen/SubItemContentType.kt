/*
 * Maps a position to a content type through the value at items[index].
 */
package com.norsaro.app.ui.screen

private class SubItemContentType(
    val contentType: (Int) -> Any?,
    val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
