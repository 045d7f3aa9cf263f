/*
 * Playback figures per play line, recorded by the player as it plays and read by the self-test:
 * plays, time to first frame, reconnects, stalls and their length, live or not, and buffer ahead.
 */
package com.norsaro.app.debug

import java.util.concurrent.ConcurrentHashMap

object Metrics {
    data class LineStats(
        val count: Int = 0,
        val ttffMs: Long = 0,
        val reconnectCount: Int = 0,
        val stallCount: Int = 0,
        val stallMs: Long = 0,
        val isLive: Boolean = false,
        val bufferedMs: Long = 0,
    )

    private val lines = ConcurrentHashMap<String, LineStats>()

    fun snapshot(): Map<String, LineStats> = HashMap(lines)

    fun update(line: String, change: (LineStats) -> LineStats) {
        lines.compute(line) { _, s -> change(s ?: LineStats()) }
    }
}
