/*
 * Adapts a per-item content-type selector to the index-based form that lazy lists take by reading
 * items[i].
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.local.StoredVod

private class SubFavItemContentType(private val contentType: (StoredVod) -> Any?, private val items: List<StoredVod>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
