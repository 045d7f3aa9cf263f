/*
 * Progress callback that copies only its progress Int into dlProgress, ignoring the read and total
 * counts.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState

internal class DownloadProgressCallback(private val dlProgress: MutableState<Int>) : (Long, Long, Int) -> Unit {
    override fun invoke(read: Long, total: Long, progress: Int) { dlProgress.value = progress }
}
