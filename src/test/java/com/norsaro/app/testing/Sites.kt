/*
 * Serves everything the tests fetch from one MockWebServer on loopback. Each request goes through
 * route, which first looks up routes by encoded path, so a test can add or override any answer at
 * any time. Otherwise it falls back to built-in handlers: the subscription config, AppleCMS
 * listings built from the a and b rows, a share page, a parse endpoint and the M3U playlist. MEDIA
 * in play strings and in the playlist is replaced with root/media when the answer is built, so
 * media URLs point at this same server.
 */
package com.norsaro.app.testing

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A vod row of an AppleCMS answer; [play] is "from|url" or blank for none. */
data class Row(val id: Int, val name: String, val type: Int, val play: String = "", val area: String = "大陆", val year: String = "2025")

/**
 * Loopback sites for the tests: the subscription at /api/v1/config, two AppleCMS sites at /a and /b,
 * a share page, a page only /parse resolves, an M3U playlist, and [routes] by path.
 */
class Sites(
    val a: List<Row> = listOf(
        Row(1, "甲片", 1, "线路甲|第1集\$MEDIA/1.mp4#第2集\$MEDIA/2.m3u8"),
        Row(2, "共有片", 2, "线路甲|第1集\$MEDIA/c.mp4"),
        Row(4, "共有片", 2, "线路甲|第1集\$MEDIA/c.mp4"),
        Row(3, "无线路", 6),
    ),
    val b: List<Row> = listOf(
        Row(7, "共有片", 2, "线路乙|第1集\$MEDIA/c2.mp4"),
        Row(8, "无线路", 6, "线路乙|第1集\$MEDIA/n.mp4"),
    ),
    extra: Map<String, MockResponse> = emptyMap(),
) {
    /**
     * The map is mutable and read on every request, so tests can change routes after the server
     * has started.
     */
    val routes = extra.toMutableMap()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        start()
    }
    /**
     * server.url("/") ends in a slash; trimming it lets url(path) join a path that starts with
     * one.
     */
    val root: String = server.url("/").toString().trimEnd('/')

    fun url(path: String) = "$root$path"

    /**
     * The default sites argument fills the sites array, and a test can pass its own site JSON in
     * place of both. hotWords holds one padded word and one empty word.
     */
    fun config(sites: String = """{"key":"a","name":"甲站","type":1,"api":"$root/a/api.php/provide/vod/"},
        {"key":"b","name":"乙站","type":1,"api":"$root/b/api.php/provide/vod/"}""") = """{"sites":[$sites],
        "lives":[{"name":"直播","url":"$root/live.m3u"}],"parses":[{"name":"解析","url":"$root/parse?url="}],
        "hotWords":[" 热词 ",""],"notice":"公告","ads":{"enabled":true,"pause":{"enabled":true,"image":"$root/p.png"}}}"""

    private fun route(r: RecordedRequest): MockResponse {
        // encodedPath leaves out the query, so an override matches whatever query string is sent.
        val path = r.requestUrl!!.encodedPath
        routes[path]?.let { return it }
        return when {
            path == "/api/v1/config" -> json(config())
            path == "/a/api.php/provide/vod/" -> json(acms(a, r))
            path == "/b/api.php/provide/vod/" -> json(acms(b, r))
            path == "/share.html" -> MockResponse().setBody("<html><video src=\"/media/s.mp4\"></video></html>")
            path == "/page.html" -> MockResponse().setBody("<html><div id=player></div></html>")
            // Only a url parameter ending in page.html resolves to a media URL; any other gets an
            // empty object.
            path == "/parse" -> if (r.requestUrl!!.queryParameter("url")!!.endsWith("page.html"))
                json("""{"url":"$root/media/parsed.m3u8"}""") else json("{}")
            path == "/live.m3u" -> MockResponse().setBody(M3U.replace("MEDIA", "$root/media"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun acms(rows: List<Row>, r: RecordedRequest): String {
        val u = r.requestUrl!!
        // t filters by type id and wd by a substring of the name. pg, which defaults to 1, picks a
        // page of PAGE rows, so pg=2 skips the first 20.
        val t = u.queryParameter("t"); val wd = u.queryParameter("wd"); val pg = u.queryParameter("pg")?.toInt() ?: 1
        val list = rows.filter { (t == null || it.type.toString() == t) && (wd == null || it.name.contains(wd)) }
            .drop((pg - 1) * PAGE).take(PAGE)
        // Every answer carries the same class list, in which 国产剧 (6) has 剧集 (2) as its parent.
        return """{"class":[{"type_id":1,"type_name":"电影","type_pid":0},{"type_id":2,"type_name":"剧集","type_pid":0},
            {"type_id":6,"type_name":"国产剧","type_pid":2}],"list":[""" + list.joinToString(",") {
            // A play string splits at the bar. Row 1 of a gives from 线路甲 and url
            // '第1集$<root>/media/1.mp4#第2集$<root>/media/2.m3u8', while a blank play gives two empty
            // strings.
            val (from, url) = if (it.play.isBlank()) listOf("", "") else it.play.replace("MEDIA", "$root/media").split("|")
            """{"vod_id":${it.id},"vod_name":"${it.name}","type_name":"t${it.type}","vod_area":"${it.area}",
            "vod_year":"${it.year}","vod_play_from":"$from","vod_play_url":"$url","vod_content":"<p>简介</p>"}"""
        } + "]}"
    }

    fun close() = server.shutdown()

    companion object {
        const val PAGE = 20
        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
        // Five entries: 电影台 appears twice with the same URL, and the last URL has no #EXTINF line
        // and no group.
        const val M3U = "#EXTM3U\n#EXTINF:-1 tvg-id=\"1\" group-title=\"新闻\",新闻一台\nMEDIA/n1.m3u8\n" +
            "#EXTINF:-1 group-title=\"新闻\",新闻二台\nMEDIA/n2.m3u8\n#EXTINF:-1 group-title=\"影视\",电影台\nMEDIA/f.m3u8\n" +
            "#EXTINF:-1 group-title=\"影视\",电影台\nMEDIA/f.m3u8\nMEDIA/bare.m3u8\n"
    }
}
