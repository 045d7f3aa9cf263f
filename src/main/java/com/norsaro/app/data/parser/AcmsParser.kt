/*
 * Reads the AppleCMS play_from / play_url pair: lines are split by "$$$", episodes by "#", and
 * each episode is "name$url" (a bare url is named by its position).
 */
package com.norsaro.app.data.parser

import com.norsaro.app.data.model.Episode
import com.norsaro.app.data.model.PlayLine

object AcmsParser {
    fun parseLines(from: String, urls: String): List<PlayLine> {
        if (urls.isBlank()) return emptyList()
        val names = from.split("$$$")
        return urls.split("$$$").mapIndexedNotNull { i, block ->
            val episodes = block.split("#").map { it.trim() }.filter { it.isNotEmpty() }.mapIndexedNotNull { j, item ->
                val url = item.substringAfter('$').trim()
                if (url.isBlank()) null else Episode(item.substringBefore('$', "").trim().ifBlank { "第${j + 1}集" }, url)
            }
            if (episodes.isEmpty()) null
            else PlayLine(names.getOrNull(i)?.trim().orEmpty().ifBlank { "线路${i + 1}" }, episodes)
        }
    }
}
