/*
 * Checks the JavaScript side of source loading against the loopback Sites server. A drpy-style
 * rule, fetched from a configured site, is run for categories, listing, search and detail. A rule
 * that cannot be downloaded reports an error, module export syntax is stripped, and one-shot
 * evaluation returns a value or null. The rule's 一级, 二级 and 搜索 scripts parse the AppleCMS answers
 * that Sites builds, so the expected names and lines come from Sites' default rows.
 */
package com.norsaro.app.data

import com.norsaro.app.App
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.js.JsEngine
import com.norsaro.app.data.js.JsRuntime
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.source.DrpySourceProvider
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.testing.Sites
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JsSourcesTest {
    /**
     * HOST is replaced with the server root when the rule is served, while fyclass, fypage, fyid
     * and ** are left for the provider to fill. The scripts use vod_name as vod_id, so detail
     * looks a title up by its name.
     */
    private val rule = """var rule = { title: '测试规则', host: 'HOST',
        url: '/a/api.php/provide/vod/?ac=detail&t=fyclass&pg=fypage',
        detailUrl: '/a/api.php/provide/vod/?ac=detail&wd=fyid', searchUrl: '/a/api.php/provide/vod/?wd=**&pg=fypage',
        class_name: '电影&剧集', class_url: '1&2',
        一级: 'js: VODS = JSON.parse(req(input).content).list.map(function (v) { return { vod_id: v.vod_name, vod_name: v.vod_name, vod_area: v.vod_area }; });',
        二级: 'js: var v = JSON.parse(req(input).content).list[0]; VOD = { vod_id: v.vod_name, vod_play_from: v.vod_play_from, vod_play_url: v.vod_play_url, vod_content: v.vod_content };',
        搜索: 'js: VODS = JSON.parse(req(input).content).list.map(function (v) { return { vod_id: v.vod_name, vod_name: v.vod_name }; });' };"""

    @Test fun drpySiteFromTheConfigRunsItsRule() = runBlocking {
        val sites = Sites()
        sites.routes["/rule.js"] = MockResponse().setBody(rule.replace("HOST", sites.root))
        AppConfig.subUrl = sites.url("/api/v1/config")
        val app = RuntimeEnvironment.getApplication() as App
        // A local config.json holds one type 3 site whose ext points at the served rule; the
        // summary asserts that exactly this one source loaded and is usable.
        java.io.File(app.filesDir, "config.json").writeText(sites.config(
            """{"key":"js","name":"规则站","type":3,"api":"drpy2.js","ext":"${sites.url("/rule.js")}"}"""))
        assertEquals("1 / 1 个源可用", SourceManager.load(app).summary())
        val drpy = SourceManager.providers(Zone.VIDEO).single() as DrpySourceProvider
        assertEquals(SourceKind.PLATFORM, drpy.kind)
        // class_name and class_url are split on '&' and paired by position: '1' with 电影, '2' with
        // 剧集.
        assertEquals(listOf("1" to "电影", "2" to "剧集"), drpy.categories().map { it.id to it.name })
        assertEquals(listOf("甲片"), drpy.category("1", 1).map { it.name })
        assertEquals("大陆", drpy.category("", 1).single().area)
        // Searching 共有 makes Sites return rows 2 and 4 of site a. The detail of the first
        // re-queries by that name and takes list[0], so its single line 线路甲 and its content come
        // from row 2.
        val hit = drpy.search("共有").first()
        val detail = drpy.detail(hit)
        assertEquals("线路甲", detail.lines.single().name)
        assertEquals("<p>简介</p>", detail.content)
        sites.close()
    }

    @Test fun aRuleThatCannotBeFetchedSaysSo() = runBlocking {
        RuntimeEnvironment.getApplication()
        // The rule URL is a loopback port that the test expects nothing to answer, so the download
        // fails.
        val drpy = DrpySourceProvider("x", "坏规则", "http://127.0.0.1:9/rule.js")
        assertTrue(drpy.categories().isEmpty())
        assertEquals("规则下载失败", drpy.errorText())
    }

    @Test fun exportsAreRewrittenInAModuleOfSomeLength() {
        // Fifty padding lines give the source some length; only the first line, with export
        // removed, is checked.
        val src = "export function f() { return 1 }\n" + "// padding\n".repeat(50)
        assertEquals("function f() { return 1 }", JsRuntime.stripModuleSyntax(src).lines().first())
    }

    @Test fun oneShotScriptsGiveTheirValue() {
        assertEquals("3", JsEngine.evalString("1+2"))
        assertEquals(42, JsEngine.evalInt("6*7"))
        assertEquals(null, JsEngine.evalString("throw new Error('x')"))
        assertTrue(JsEngine.selfTest().startsWith("OK"))
        assertTrue(JsEngine.selfTest().endsWith("int=2 str=hello js arr=[1,2,3] fn=42"))
    }
}
