/*
 * The data the self-test reaches, over the app's own data layer: the first video source, the
 * video zone's data source and the live playlists from the loaded config.
 */
package com.norsaro.app.debug

import android.content.Context
import com.norsaro.app.data.live.LiveChannel
import com.norsaro.app.data.live.LiveManager
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.repo.DataSourceFactory
import com.norsaro.app.data.repo.VodDataSource
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.data.source.SourceProvider

object ServiceLocator {
    val apiClient: SourceProvider? get() = SourceManager.providers(Zone.VIDEO).firstOrNull()
    val mediaSourceRepository: VodDataSource get() = DataSourceFactory.create(Zone.VIDEO)
    val liveRepository = LiveRepository

    object LiveRepository {
        suspend fun loadGroups(context: Context): List<Pair<String, List<LiveChannel>>> {
            LiveManager.load(SourceManager.liveUrls())
            return LiveManager.allGroups()
        }
    }
}
