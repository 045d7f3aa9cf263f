/*
 * Key selector for the lazy list that keys each stored item by its key property.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.local.StoredVod

private object SubFavKeySelector : (StoredVod) -> Any {
    override fun invoke(it: StoredVod) = it.key
}
