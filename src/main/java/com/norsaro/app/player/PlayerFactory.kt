/*
 * Builds ExoPlayer instances with an HTTP data source and buffer sizes chosen per device type, and
 * builds MediaItems whose MIME type comes from a hint or the URL extension. build sets the user
 * agent, the timeouts, an optional Referer header and ten-second seek increments. mediaItem is
 * independent of build.
 */
package com.norsaro.app.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.norsaro.app.core.AppConfig
import com.norsaro.app.core.DeviceType

/**
 * Media3 ExoPlayer 工厂
 * - 可控 LoadControl 适配 TV / 手机
 */
@OptIn(UnstableApi::class)
object PlayerFactory {

    fun build(context: Context, referer: String = ""): ExoPlayer {
        val isTv = DeviceType.isTv(context)

        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(AppConfig.userAgent)
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(12_000)
            .setAllowCrossProtocolRedirects(true)
            .apply {
                // The Referer header is added only for a non-blank referer, and it then goes on
                // every request from this source.
                if (referer.isNotBlank()) setDefaultRequestProperties(mapOf("Referer" to referer))
            }

        // Buffer thresholds come from AppConfig according to isTv; time thresholds win over size
        // limits, and 30 s of back buffer is kept.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                AppConfig.minBufferMs(isTv),
                AppConfig.maxBufferMs(isTv),
                AppConfig.bufferForPlaybackMs(isTv),
                AppConfig.bufferForPlaybackAfterRebufferMs(isTv)
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(30_000, false)
            .build()

        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }

    /**
     * 自动识别 m3u8
     */
    fun mediaItem(url: String, mimeHint: String?): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        // An explicit hint wins even if it disagrees with the URL; when both are null the MIME
        // type is left unset.
        val mime = mimeHint ?: guessMimeFromUrl(url)
        if (mime != null) builder.setMimeType(mime)
        return builder.build()
    }

    private fun guessMimeFromUrl(url: String): String? {
        // Query and fragment are stripped and case is lowered before matching, so "a/b.M3U8?t=1"
        // matches .m3u8.
        val clean = url.substringBefore('?').substringBefore('#').lowercase()
        return when {
            clean.endsWith(".m3u8") || clean.endsWith(".m3u") -> "application/x-mpegURL"
            clean.endsWith(".mpd") -> "application/dash+xml"
            clean.endsWith(".mp4") || clean.endsWith(".m4v") -> "video/mp4"
            clean.endsWith(".flv") -> "video/x-flv"
            else -> null
        }
    }
}
