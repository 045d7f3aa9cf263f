/*
 * One playback history record: a vod snapshot, the episode and line indices, and position and
 * duration. progressText turns these into a short resume label.
 */
package com.norsaro.app.data.local

data class HistoryItem(
    val vod: StoredVod = StoredVod(),
    val epName: String = "",
    val epIndex: Int = 0,
    val lineIndex: Int = 0,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /** 进度文字：看到 第5集 08:30 */
    fun progressText(): String {
        val p = fmt(positionMs)
        return if (positionMs > 0) "看到 $epName $p" else "看到 $epName"
    }

    /**
     * Example: 510000 ms gives 510 s, then 8 min 30 s, so "08:30". Minutes never roll into hours,
     * so two hours reads "120:00".
     */
    private fun fmt(ms: Long): String {
        if (ms <= 0) return "00:00"
        val s = ms / 1000
        val m = s / 60
        val r = s % 60
        return "%02d:%02d".format(m, r)
    }
}
