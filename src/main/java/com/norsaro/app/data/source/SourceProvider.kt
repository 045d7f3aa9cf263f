/*
 * One video site as the data layer sees it: an AppleCMS API or a drpy rule.
 */
package com.norsaro.app.data.source

import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.Vod

interface SourceProvider {
    val siteKey: String
    val siteName: String
    val kind: SourceKind

    suspend fun categories(): List<CateItem>
    suspend fun category(typeId: String, page: Int): List<Vod>
    suspend fun search(keyword: String, page: Int = 1): List<Vod>
    suspend fun detail(vod: Vod): Vod
}
