/*
 * Hands SourceManager's live URLs to LiveHolder.load with true, suspending until that call
 * returns.
 */
package com.norsaro.app.ui

import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.screen.LiveHolder

internal suspend fun loadLiveUrlsB() {
    LiveHolder.load(SourceManager.liveUrls(), true)
}
