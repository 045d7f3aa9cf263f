/*
 * A favorited vod snapshot, stamped with the time it was added.
 */
package com.norsaro.app.data.local

data class FavoriteItem(
    val vod: StoredVod = StoredVod(),
    val addedAt: Long = System.currentTimeMillis(),
)
