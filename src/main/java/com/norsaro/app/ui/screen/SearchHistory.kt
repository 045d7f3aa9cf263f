/*
 * Keeps up to twelve recent non-blank search keywords, newest first, with no duplicates.
 */
package com.norsaro.app.ui.screen

object SearchHistory {
    val items = mutableListOf<String>()

    fun add(kw: String) {
        if (kw.isBlank()) return

        // Removing first moves a repeated keyword to the front instead of adding a second copy.
        items.remove(kw)
        items.add(0, kw)

        if (items.size > 12) {
            items.removeAt(items.lastIndex)
        }
    }
}
