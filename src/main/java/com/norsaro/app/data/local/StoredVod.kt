/*
 * Holds a flat, string-only copy of a Vod so it can be stored as JSON. from() flattens a Vod and
 * records its zone as the enum name. toVod() rebuilds a Vod from this copy. Every constructor
 * parameter has a default, so Kotlin also provides a no-argument constructor.
 */
package com.norsaro.app.data.local

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone

data class StoredVod(
    val key      : String = "",
    val siteKey  : String = "",
    val siteName : String = "",
    val id       : String = "",
    val name     : String = "",
    val pic      : String = "",
    val year     : String = "",
    val area     : String = "",
    val remarks  : String = "",
    val typeName : String = "",
    val zone     : String = "VIDEO",
) {
    /**
     * Any zone string other than "VIP", including an empty one, becomes Zone.VIDEO. The stored key
     * is not passed back, and content and lines are always an empty string and an empty list.
     */
    fun toVod() = Vod(
        zone     = if (zone == "VIP") Zone.VIP else Zone.VIDEO,
        siteKey  = siteKey,
        siteName = siteName,
        id       = id,
        name     = name,
        pic      = pic,
        year     = year,
        area     = area,
        remarks  = remarks,
        typeName = typeName,
        content  = "",
        lines    = emptyList(),
    )

    companion object {
        // Zone is saved as vod.zone.name, for example "VIP", which toVod() compares against.
        fun from(vod: Vod) = StoredVod(
            key      = vod.key,
            siteKey  = vod.siteKey,
            siteName = vod.siteName,
            id       = vod.id,
            name     = vod.name,
            pic      = vod.pic,
            year     = vod.year,
            area     = vod.area,
            remarks  = vod.remarks,
            typeName = vod.typeName,
            zone     = vod.zone.name,
        )
    }
}
