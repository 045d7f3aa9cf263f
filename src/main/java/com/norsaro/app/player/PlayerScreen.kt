/*
 * The player's screen: builds the ExoPlayer with PlayerFactory, shows it in media3's PlayerView and
 * keeps PlayerActivity's fields (position, duration, playing and buffer state, error, first frame)
 * up to date so that its key handling works. The controls run the written actions (play/pause,
 * ±10 s, speed cycle, close) and the seek preview bar; on dispose HistorySaveEffect and
 * PlayerReleaseEffect save the progress and release the player. While playing it reports to the
 * heartbeat and records the line's figures in Metrics; while paused it shows the pause ad; with
 * autoSkipAd it skips the opening ad that AdProbe measures (else openingMs).
 */
package com.norsaro.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.norsaro.app.data.report.Heartbeat
import com.norsaro.app.data.resolver.AdProbe
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.debug.Metrics
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.screen.PauseAdStrip
import kotlinx.coroutines.delay

private val SPEEDS = listOf(1.0f, 1.25f, 1.5f, 2.0f, 0.75f)

/** The time text of the preview bar: m:ss, or h:mm:ss past an hour. */
fun fmt(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

@Composable
fun PlayerScreen(
    url: String,
    mime: String?,
    referer: String,
    title: String,
    vodKey: String,
    startPositionMs: Long,
    sourceName: String,
    autoSkipAd: Boolean,
    activity: PlayerActivity,
) {
    val ctx = LocalContext.current
    val line = sourceName.ifBlank { title }
    val player = remember {
        PlayerFactory.build(ctx, referer).apply {
            setMediaItem(PlayerFactory.mediaItem(url, mime))
            if (startPositionMs > 0) seekTo(startPositionMs)
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) {
        activity.player = player
        val startedAt = System.currentTimeMillis()
        var stallFrom = 0L
        Metrics.update(line) { it.copy(count = it.count + 1) }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                activity.playerState = state
                if (state == Player.STATE_BUFFERING && activity.firstFrameRendered) {
                    stallFrom = System.currentTimeMillis()
                    Metrics.update(line) { it.copy(stallCount = it.stallCount + 1) }
                } else if (state == Player.STATE_READY && stallFrom > 0) {
                    val stalled = System.currentTimeMillis() - stallFrom
                    stallFrom = 0
                    Metrics.update(line) { it.copy(stallMs = it.stallMs + stalled) }
                }
                if (state == Player.STATE_READY) activity.duration = player.duration.coerceAtLeast(0)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                activity.isPlaying = isPlaying
            }

            override fun onRenderedFirstFrame() {
                if (!activity.firstFrameRendered) {
                    val ttff = System.currentTimeMillis() - startedAt
                    Metrics.update(line) { it.copy(ttffMs = ttff, isLive = player.isCurrentMediaItemLive) }
                }
                activity.firstFrameRendered = true
            }

            override fun onPlayerError(error: PlaybackException) {
                // A dropped connection is retried twice before the error is shown.
                val retries = Metrics.snapshot()[line]?.reconnectCount ?: 0
                if (retries < 2) {
                    Metrics.update(line) { it.copy(reconnectCount = it.reconnectCount + 1) }
                    player.prepare()
                } else activity.errorMsg = "播放失败：${error.errorCodeName}"
            }
        }
        player.addListener(listener)
        val history = HistorySaveEffect(vodKey, this, player)
        val release = PlayerReleaseEffect(activity, this, player)
        onDispose {
            player.removeListener(listener)
            history.dispose()
            release.dispose()
        }
    }
    // Position, buffer and the heartbeat follow the player twice a second.
    LaunchedEffect(player) {
        while (true) {
            activity.position = player.currentPosition
            activity.bufferPercent = player.bufferedPercentage
            activity.bufferedMs = player.totalBufferedDuration
            activity.waitedMs = if (activity.playerState == Player.STATE_BUFFERING) activity.waitedMs + 500 else 0
            Metrics.update(line) { it.copy(bufferedMs = player.totalBufferedDuration) }
            if (activity.isPlaying || activity.playerState == Player.STATE_BUFFERING) {
                Heartbeat.setPlaying(Heartbeat.Playing(title, sourceName, player.currentPosition / 1000,
                    player.duration.coerceAtLeast(0) / 1000, activity.playerState == Player.STATE_BUFFERING))
            }
            delay(500)
        }
    }
    LaunchedEffect(autoSkipAd) {
        if (!autoSkipAd) return@LaunchedEffect
        val skip = AdProbe.probe(url).takeIf { it > 0 } ?: activity.openingMs
        while (!activity.firstFrameRendered) delay(200)
        if (player.currentPosition < skip) player.seekTo(skip)
        activity.openingSkipped = true
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { c -> PlayerView(c).apply { this.player = player; useController = false } }, modifier = Modifier.fillMaxSize())
        activity.errorMsg?.let {
            Text(it, Modifier.align(Alignment.Center), color = Color.White, fontSize = 16.sp)
        }
        if (!activity.isPlaying && activity.firstFrameRendered) {
            PauseAdStrip(SourceManager.ads, Modifier.align(Alignment.Center))
        }
        if (activity.controlsVisible) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color(0x99000000)).padding(horizontal = 24.dp, vertical = 14.dp),
            ) {
                Text(title, color = Color.White, fontSize = 16.sp, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                val bar = remember { SeekPreviewBar(activity) }
                FocusableBox(SeekPreviewStart(activity), Modifier.fillMaxWidth().height(22.dp)
                    .onFocusChanged { ProgressFocusListener(activity)(it.isFocused) },
                    scale = 1f, base = Color.Transparent, focusBg = Color.Transparent, border = Color.Transparent) { focused -> bar(focused) }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth().focusGroup().onFocusChanged(ControlsFocusListener(activity)),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Chip(if (activity.isPlaying) "暂停" else "播放", true, onClick = PlayPauseAction(activity))
                    Chip("-10s", false, onClick = SeekBackAction(activity))
                    Chip("+10s", false, onClick = SeekForwardAction(activity))
                    Chip("${activity.playbackSpeed}x", false, onClick = PlaybackSpeedCycle(SPEEDS, activity))
                    Chip("关闭", false, onClick = CloseAction(ctx))
                    Spacer(Modifier.width(12.dp))
                    Text("${fmt(activity.position)} / ${fmt(activity.duration)}", color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}
