/*
 * Maps a position to a key through the value held at items[index].
 */
package com.norsaro.app.ui.screen

private class SubItemKey(
    val key: (Int) -> Any,
    val items: List<Int>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
