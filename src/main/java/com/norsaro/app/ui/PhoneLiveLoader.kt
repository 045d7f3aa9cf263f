/*
 * Coroutine body that hands SourceManager.liveUrls() to LiveHolder.load with the flag true,
 * ignoring its scope.
 */
package com.norsaro.app.ui

import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.screen.LiveHolder

import kotlinx.coroutines.CoroutineScope

internal class PhoneLiveLoader {
    suspend operator fun invoke(scope: CoroutineScope) { LiveHolder.load(SourceManager.liveUrls(), true) }
}
