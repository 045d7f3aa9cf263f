package com.norsaro.app.data

import com.norsaro.app.App
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.cache.MemoryCache
import com.norsaro.app.data.model.ConfigParse
import com.norsaro.app.data.model.Episode
import com.norsaro.app.data.model.PlayLine
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.parser.AcmsParser
import com.norsaro.app.data.repo.LocalDataSource
import com.norsaro.app.data.resolver.MediaResolver
import com.norsaro.app.data.router.PlayRouter
import com.norsaro.app.data.source.AcmsSourceProvider
import com.norsaro.app.data.source.SourceHealth
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.data.source.SourceProvider
import com.norsaro.app.testing.Sites
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var sites: Sites
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before fun setUp() {
        sites = Sites(extra = mapOf("/api/v1/sources" to Sites.json(
            """{"data":{"sites":[{"key":"b","rating":{"score":90,"grade":"A"}},{"key":"a","rating":null}]}}""")))
        AppConfig.subUrl = sites.url("/api/v1/config")
        MemoryCache.clearAll()
    }

    @After fun tearDown() = sites.close()

    @Test fun configComesFromLocalFileThenSubscriptionThenAssets() = runBlocking {
        val remote = SourceManager.load(app)
        assertEquals("远程", remote.source)
        assertEquals("2 / 2 个源可用", remote.summary())
        assertEquals(listOf("热词"), SourceManager.hotWords)
        assertEquals(listOf(sites.url("/live.m3u")), SourceManager.liveUrls())
        assertTrue(SourceManager.ads.pause.enabled)
        assertEquals(90, SourceHealth.serverRatingOf("b")!!.score)
        val request = sites.server.takeRequest().requestUrl!!
        assertEquals("/api/v1/sources", request.encodedPath)
        assertTrue(sites.server.takeRequest().requestUrl!!.queryParameter("client") in setOf("tv", "phone"))

        File(app.filesDir, "config.json").writeText(sites.config("""{"key":"a","name":"甲站","type":1,"api":"${sites.url("/a/api.php")}"}"""))
        assertEquals("本地 1", SourceManager.load(app).let { "${it.source} ${SourceManager.providers(Zone.VIDEO).size}" })

        File(app.filesDir, "config.json").writeText("{not json")
        AppConfig.subUrl = "http://127.0.0.1:9/api/v1/config"
        val bundled = SourceManager.load(app)
        assertEquals("内置", bundled.source)
        assertEquals("无配置", bundled.summary())
    }

    @Test fun appleCmsSiteGivesCategoriesListsSearchAndDetail() = runBlocking {
        val a = AcmsSourceProvider("a", "甲站", sites.url("/a/api.php/provide/vod/"))
        val cates = a.categories()
        assertEquals(listOf("1", "2"), cates.filter { it.isTop }.map { it.id })
        assertEquals("2", cates.single { !it.isTop }.pid)
        assertEquals(listOf("甲片"), a.category("1", 1).map { it.name })
        val first = a.category("1", 1).single()
        assertEquals(listOf("第1集", "第2集"), first.lines.single().episodes.map { it.name })
        assertEquals("简介", first.content)
        assertEquals(listOf("共有片", "共有片"), a.search("共有").map { it.name })
        val full = a.detail(first.copy(lines = emptyList()))
        assertEquals("线路甲", full.lines.single().name)
    }

    @Test fun homeAndSearchAskEverySiteAndDropRepeats() = runBlocking {
        SourceManager.load(app)
        val source = LocalDataSource()
        val home = source.home()
        assertEquals(setOf("a", "b"), home.map { it.siteKey }.toSet())
        assertEquals(home.size, home.distinctBy { "${it.name}|${it.siteKey}" }.size)
        val found = source.search("共有片")
        assertEquals(listOf("a", "b"), found.map { it.siteKey }.sorted())
    }

    @Test fun detailFallsBackToAnotherSiteWhenItsOwnHasNoLines() = runBlocking {
        SourceManager.load(app)
        val noLines = AcmsSourceProvider("a", "甲站", sites.url("/a")).search("无线路").single()
        val detail = LocalDataSource().detail(noLines)
        assertEquals("乙站(换源)", detail.siteName)
        assertEquals("线路乙", detail.lines.single().name)
    }

    @Test fun resolverTakesEachLevelInTurn() = runBlocking {
        val parses = listOf(ConfigParse(url = sites.url("/parse?url=")))
        fun level(url: String) = runBlocking { MediaResolver.resolve(url, parses) }
        assertEquals("L0", (level("data:application/vnd.apple.mpegurl;base64,I0VYVE0zVQ==") as MediaResolver.Result.Ready).level)
        val direct = level(sites.url("/media/a.MP4?t=1")) as MediaResolver.Result.Ready
        assertEquals("L1 video/mp4", "${direct.level} ${direct.mimeType}")
        val share = level(sites.url("/share.html")) as MediaResolver.Result.Ready
        assertEquals("L2 ${sites.url("/media/s.mp4")}", "${share.level} ${share.url}")
        val parsed = level(sites.url("/page.html")) as MediaResolver.Result.Ready
        assertEquals("L3 ${sites.url("/media/parsed.m3u8")}", "${parsed.level} ${parsed.url}")
        assertTrue(level(sites.url("/missing.html")) is MediaResolver.Result.Failed)
        assertTrue((level(sites.url("/share.html")) as MediaResolver.Result.Ready).fromCache)

        // A parse service that hangs doesn't hold back the one that answers.
        MemoryCache.clearAll()
        sites.routes["/slow"] = MockResponse().setHeadersDelay(5, TimeUnit.SECONDS)
        val t0 = System.currentTimeMillis()
        val fast = MediaResolver.resolve(sites.url("/page.html"), listOf(ConfigParse(url = sites.url("/slow?url=")), parses[0]))
        assertEquals(sites.url("/media/parsed.m3u8"), (fast as MediaResolver.Result.Ready).url)
        assertTrue(System.currentTimeMillis() - t0 < 3_000)
    }

    @Test fun playRouterMovesPastALineThatFailsToResolve() = runBlocking {
        val vod = Vod(lines = listOf(
            PlayLine("坏线", listOf(Episode("第1集", sites.url("/missing.html")))),
            PlayLine("好线", listOf(Episode("第1集", sites.url("/media/ok.m3u8")))),
        ))
        val hit = PlayRouter.resolve(vod, 0, LocalDataSource())!!
        assertEquals("好线 ${sites.url("/media/ok.m3u8")}", "${hit.lineName} ${hit.info.url}")
        assertEquals(null, PlayRouter.resolve(vod.copy(lines = vod.lines.take(1)), 0, LocalDataSource()))
    }

    @Test fun playLinesComeFromThePlayFromAndPlayUrlPair() {
        val lines = AcmsParser.parseLines("甲\$\$\$", "第1集\$u1#u2#\$\$\$第1集\$v1")
        assertEquals(listOf("甲", "线路2"), lines.map { it.name })
        assertEquals(listOf(Episode("第1集", "u1"), Episode("第2集", "u2")), lines[0].episodes)
        assertTrue(AcmsParser.parseLines("", "").isEmpty())
    }

    @Test fun aSiteThatIsDownOrAnswersBadJsonGivesEmptyLists() = runBlocking {
        val bad = Sites(extra = mapOf("/a/api.php/provide/vod/" to MockResponse().setBody("<html>oops")))
        try {
            val broken = AcmsSourceProvider("a", "甲站", bad.url("/a"))
            assertTrue(broken.categories().isEmpty() && broken.category("", 1).isEmpty())
            val down = AcmsSourceProvider("x", "坏站", "http://127.0.0.1:9")
            assertTrue(down.search("甲").isEmpty())
            val health = SourceHealth.probeAll(listOf(broken, AcmsSourceProvider("b", "乙站", bad.url("/b"))))
            assertEquals(listOf("b" to true, "a" to false), health.map { it.siteKey to it.ok })
            assertEquals("F", health.last().grade)
            val stalled = object : SourceProvider by broken {
                override suspend fun category(typeId: String, page: Int): List<Vod> = awaitCancellation()
            }
            assertFalse(withTimeout(5_000) { SourceHealth.probeAll(listOf(stalled), timeoutMs = 300) }.single().ok)
        } finally { bad.close() }
    }
}
