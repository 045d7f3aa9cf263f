/*
 * Turns M3U playlist text into LiveChannel entries, then buckets them by group title. parse reads
 * the lines once. Each #EXTINF line becomes a pending channel that waits for the next http line to
 * supply its URL. group then orders those channels by group size for display.
 */
package com.norsaro.app.data.live

/** 极简 M3U 解析：支持 #EXTM3U / #EXTINF（tvg-logo / group-title 等属性）。 */
object M3uParser {
    private val ATTR = Regex("([a-zA-Z-]+)=\"([^\"]*)\"")

    fun parse(text: String?): List<LiveChannel> {
        if (text.isNullOrBlank()) return emptyList()
        val list = mutableListOf<LiveChannel>()
        var pending: LiveChannel? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTINF") -> {
                    // The last comma separates attributes from the display name. For example,
                    // `#EXTINF:-1 group-title="News",CCTV` gives attrPart `#EXTINF:-1
                    // group-title="News"` and name `CCTV`.
                    val commaIdx = line.lastIndexOf(',')
                    val attrPart = if (commaIdx > 0) line.substring(0, commaIdx) else line
                    val name = if (commaIdx > 0) line.substring(commaIdx + 1).trim() else ""
                    val attrs = mutableMapOf<String, String>()
                    for (m in ATTR.findAll(attrPart)) {
                        // Keys are lowercased, so TVG-LOGO and tvg-logo both hit the same lookup.
                        // A repeated key keeps its last value.
                        attrs[m.groupValues[1].lowercase()] = m.groupValues[2]
                    }
                    // A blank name falls back to tvg-name and then to a fixed placeholder. A
                    // missing or blank group-title becomes the ungrouped placeholder.
                    pending = LiveChannel(
                        name = name.ifBlank { attrs["tvg-name"] ?: "未命名" },
                        group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "未分组",
                        logo = attrs["tvg-logo"] ?: "",
                        tvgName = attrs["tvg-name"] ?: "",
                        tvgId = attrs["tvg-id"] ?: "",
                    )
                }
                // Other directives are skipped without clearing pending, so a URL after extra #
                // lines still attaches to the preceding #EXTINF.
                line.startsWith("#") -> Unit
                // A second #EXTINF before any URL replaces the earlier pending channel, which is
                // then never emitted.
                pending != null && line.startsWith("http") -> {
                    list.add(pending.copy(url = line))
                    pending = null
                }
                line.startsWith("http") -> {
                    // 无 EXTINF，兜底用 URL 尾段当名字
                    val tail = line.substringAfterLast('/').substringBefore('?')
                    list.add(LiveChannel(name = tail, url = line))
                }
                // 非 http 的内容行会丢弃待定频道
                else -> pending = null
            }
        }
        return list
    }

    /** 按分组聚合 → List<Pair<分组名, 频道列表>>，分组按频道数降序。 */
    fun group(channels: List<LiveChannel>): List<Pair<String, List<LiveChannel>>> {
        val map = LinkedHashMap<String, MutableList<LiveChannel>>()
        for (c in channels) {
            map.getOrPut(c.group) { mutableListOf() }.add(c)
        }
        // sortedByDescending is stable, so groups of equal size keep the first-appearance order
        // held by the LinkedHashMap.
        return map.entries.map { it.key to it.value }.sortedByDescending { it.second.size }
    }
}
