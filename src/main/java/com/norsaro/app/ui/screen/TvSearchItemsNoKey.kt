/*
 * Per-item function that ignores its argument and always returns null, whatever the item.
 */
package com.norsaro.app.ui.screen

object TvSearchItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
