/*
 * Turns a position into a key by applying key to items[index].
 */
package com.norsaro.app.ui.screen

private class TvItemKey(
    val key: (Int) -> Any,
    val items: List<Int>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
