/*
 * One video entry from a site, tagged with its zone and source kind and carrying its play lines.
 */
package com.norsaro.app.data.model

/** 影视条目 */
data class Vod(
    val zone: Zone = Zone.VIDEO,
    val siteKey: String = "",
    val siteName: String = "",
    val id: String = "",
    val name: String = "",
    val pic: String = "",
    val year: String = "",
    val area: String = "",
    val remarks: String = "",
    val typeName: String = "",
    val content: String = "",
    val lines: List<PlayLine> = emptyList(),
    val sourceKind: SourceKind = SourceKind.UNKNOWN,
) {
    /**
     * Joins siteKey and id with a colon, so "a" and "7" give "a:7", and it is recomputed on every
     * read.
     */
    val key: String get() = "$siteKey:$id"
}
