/*
 * Adapts a per-item key selector to the index-based form by looking up items[i], so an
 * out-of-range index throws.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.local.StoredVod

private class SubFavItemKey(private val key: (StoredVod) -> Any, private val items: List<StoredVod>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
