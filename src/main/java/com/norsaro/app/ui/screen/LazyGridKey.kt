/*
 * Maps a grid index to its item's key through the given function.
 */
package com.norsaro.app.ui.screen

private class LazyGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
