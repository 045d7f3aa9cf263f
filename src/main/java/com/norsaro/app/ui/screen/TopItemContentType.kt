/*
 * Turns a list position into a content type from the value stored there.
 */
package com.norsaro.app.ui.screen

private class TopItemContentType(
    val contentType: (Int) -> Any?,
    val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
