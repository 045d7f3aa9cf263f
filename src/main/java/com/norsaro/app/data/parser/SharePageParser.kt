/*
 * Finds the media address an episode's share page names: a <video>/<source> src, a url-like JSON
 * or script field, or any m3u8/mp4 link, made absolute against the page's own URL.
 */
package com.norsaro.app.data.parser

import java.net.URI

object SharePageParser {
    private val patterns = listOf(
        Regex("""<(?:video|source)[^>]+src\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE),
        Regex("""["']?(?:url|src|file|video|play_url|playUrl|m3u8)["']?\s*[:=]\s*["']([^"']+\.(?:m3u8|mp4)[^"']*)["']""", RegexOption.IGNORE_CASE),
        Regex("""((?:https?:)?//[^\s"'<>\\]+\.(?:m3u8|mp4)[^\s"'<>\\]*)""", RegexOption.IGNORE_CASE),
    )

    fun extract(html: String, pageUrl: String): String? {
        for (p in patterns) {
            val raw = p.find(html)?.groupValues?.get(1)?.replace("\\/", "/")?.trim() ?: continue
            if (raw.startsWith("blob:")) continue
            return runCatching { URI(pageUrl).resolve(raw).toString() }.getOrDefault(raw)
        }
        return null
    }
}
