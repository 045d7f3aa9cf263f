/*
 * Turns a per-item key function into an index lookup, so an out-of-range index throws.
 */
package com.norsaro.app.ui.screen

class TvSearchItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
