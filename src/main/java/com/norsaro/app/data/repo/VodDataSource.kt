/*
 * Contract for video sources: a home list, search as one page or as a stream of result lists,
 * detail filling and play resolution.
 */
package com.norsaro.app.data.repo

import com.norsaro.app.data.model.Vod
import kotlinx.coroutines.flow.Flow

interface VodDataSource {
    suspend fun home(): List<Vod>
    fun searchStream(kw: String): Flow<List<Vod>>
    suspend fun search(kw: String, page: Int = 1): List<Vod>
    suspend fun detail(vod: Vod): Vod
    suspend fun play(episodeUrl: String): PlayInfo
}
