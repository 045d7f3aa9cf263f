/*
 * The self-test's view of a source: its top categories, the home list as a stream of batches, and
 * a category page whose items carry their episodes as sub-episodes.
 */
package com.norsaro.app.debug

import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.repo.VodDataSource
import com.norsaro.app.data.source.SourceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DataRepository(private val api: SourceProvider?, private val media: VodDataSource) {
    data class Category(val typeId: String, val typeName: String, val position: Int)

    /** A title (vodPlayUrl empty, episodes in subEpisodes) or an episode (its own vodPlayUrl). */
    data class VodItem(val vodName: String, val vodPlayUrl: String, val subEpisodes: List<VodItem> = emptyList())

    data class CategoryPage(val vods: List<VodItem>)

    suspend fun getCategories(): List<Category> =
        api?.categories().orEmpty().filter { it.isTop }.mapIndexed { i, c -> Category(c.id, c.name, i) }

    fun streamHomeVods(): Flow<List<Vod>> = flow { emit(media.home()) }

    suspend fun getCategoryVods(typeId: String, page: Int, pageSize: Int): CategoryPage =
        CategoryPage(api?.category(typeId, page).orEmpty().take(pageSize).map { v ->
            VodItem(v.name, "", v.lines.firstOrNull()?.episodes.orEmpty().map { VodItem(it.name, it.url) })
        })
}
