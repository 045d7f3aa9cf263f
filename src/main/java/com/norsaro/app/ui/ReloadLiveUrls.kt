/*
 * Suspends while LiveHolder.load receives SourceManager's live URLs, with true as the second
 * argument.
 */
package com.norsaro.app.ui

import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.screen.LiveHolder

internal suspend fun reloadLiveUrls() {
    LiveHolder.load(SourceManager.liveUrls(), true)
}
