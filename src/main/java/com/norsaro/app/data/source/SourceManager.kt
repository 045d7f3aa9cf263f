/*
 * Reads a subscription configuration and turns its sites into source providers for one zone at a
 * time, keeping the results as shared singleton state. The configuration comes from the first
 * place that yields one: a pushed local file, then the remote subscription, then the bundled
 * asset. load filters the sites by zone, sorts them with classify, builds AcmsSourceProvider or
 * DrpySourceProvider instances, orders them by weight and stores them in that zone's slot. Notice,
 * ads, hot words and live URLs are stored as well. saveLocalConfig and clearLocalConfig change the
 * local file and then reload VIDEO followed by VIP. Readers such as providers, parses and liveUrls
 * see data only after a load has finished.
 */
package com.norsaro.app.data.source

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.norsaro.app.core.AppConfig
import com.norsaro.app.core.DeviceId
import com.norsaro.app.core.DeviceType
import com.norsaro.app.data.model.AdsConfig
import com.norsaro.app.data.model.ConfigParse
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.SubscriptionConfig
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.net.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 源加载器：读取配置（本地推送 / 远程订阅 / 内置），解析 sites，按类型分流装载。
 *  - type=1 + api 含 provide/vod 或 /api.php → AcmsSourceProvider
 *  - drpy JS 源（ext 为脚本地址）→ DrpySourceProvider
 *  - 其余平台源 / 未知源跳过，并记入加载报告
 */
object SourceManager {
    data class LoadReport(
        val configTotal: Int = 0,
        val providersReady: Int = 0,
        val unsupported: List<String> = emptyList(),  // 已识别但暂不支持的源
        val source: String = "未加载",                 // 远程/内置/本地
        val error: String? = null,
    ) {
        /**
         * Cases are checked in order, so an error hides the counts. For example, configTotal 12
         * with providersReady 0 gives the "all unavailable" text, while 12 with 7 gives "7 / 12".
         */
        fun summary(): String = when {
            error != null -> "加载失败"
            configTotal == 0 -> "无配置"
            providersReady == 0 -> "$configTotal 个源，全部不可用"
            else -> "$providersReady / $configTotal 个源可用"
        }
    }

    /** 最近一次加载报告 */
    var lastReport: LoadReport = LoadReport()
        /**
         * Each load replaces the whole report. After a two-zone reload it therefore describes only
         * the zone loaded last.
         */
        private set

    /** 搜索热词（来自配置，已去空白） */
    @Volatile
    var hotWords: List<String> = emptyList()

    /** 公告（来自配置），Compose 状态 */
    var notice by mutableStateOf("")
    /** 公告开关，默认 true */
    var noticeEnabled by mutableStateOf(true)
    /** 广告配置（来自配置），Compose 状态 */
    var ads by mutableStateOf(AdsConfig())
        private set

    // 配置中各直播条目(lives)的 url，已去空白
    private var liveUrls: List<String> = emptyList()

    // 两个区的源/解析器独立存储，按 zone 分别替换，互不覆盖
    private var videoProviders: List<SourceProvider> = emptyList()
    private var videoParses: List<ConfigParse> = emptyList()
    private var vipProviders: List<SourceProvider> = emptyList()
    private var vipParses: List<ConfigParse> = emptyList()

    /**
     * 重新加载配置并装载源。
     * `zone` 决定范围：VIDEO=普通影视(zone 缺省或非 vip)；VIP=加密区(zone=vip)。
     * 只替换该 zone 的 provider/parse，两区互不干扰。
     */
    suspend fun load(context: Context, zone: Zone = Zone.VIDEO): LoadReport = withContext(Dispatchers.IO) {
        // 本地推送的 config.json 优先，其次远程订阅，最后回退内置 assets 兜底。
        val (config, source) = loadConfig(context)
        // When nothing parses, providers, parses and the other state from earlier loads stay
        // untouched; only the report changes.
        if (config == null) {
            lastReport = LoadReport(source = source, error = "配置解析失败")
            return@withContext lastReport
        }

        val providers = mutableListOf<SourceProvider>()
        val unsupported = mutableListOf<String>()
        // The proxy prefix is whatever precedes "/api/" in the subscription URL, followed by
        // "/api/v1/proxy?url=". If "/api/" is missing or sits at index 0, the prefix is empty and
        // no CMS site gets proxied.
        val proxyBase = AppConfig.subUrl.let { u ->
            val i = u.indexOf("/api/")
            if (u.isNotBlank() && i > 0) u.substring(0, i) + "/api/v1/proxy?url=" else ""
        }

        // Disabled sites and sites of the other zone are dropped here. They never appear in
        // unsupported, yet they still count in configTotal.
        config.sites.filter { it.siteZoneMatch(zone) }.forEach { site ->
            when (classify(site)) {
                SourceKind.CMS -> {
                    // api 规范化后为空则跳过
                    val api = site.normalizeApi()
                    // For example, " a.com/api.php/provide/vod/?ac=list " normalizes to "a.com".
                    // An api such as "/" or "?x" normalizes to empty and the site is silently
                    // skipped.
                    if (api.isNotBlank()) {
                        providers += AcmsSourceProvider(
                            siteKey = site.key.ifBlank { site.name },
                            siteName = site.name.ifBlank { site.key },
                            baseUrl = api,
                            zone = zone,
                            proxyBase = if (site.proxy == 1) proxyBase else "",
                        )
                    }
                }
                // 平台源：drpy JS 源且 ext 给出脚本地址时装载，其余记入不支持列表
                SourceKind.PLATFORM -> {
                    // This test is looser than classify's PLATFORM rule. A site classified through
                    // the csp_ prefix or type 0 is still loaded as drpy if its api mentions drpy
                    // or ends in .js.
                    val isDrpy = site.api.contains("drpy") || site.api.endsWith(".js") || site.type == 3
                    // Only a JSON primitive ext counts. An object or array ext yields an empty
                    // string, which sends the site to unsupported.
                    val ext = site.ext?.let { if (it.isJsonPrimitive) it.asString.trim() else "" } ?: ""
                    if (isDrpy && ext.isNotBlank()) {
                        providers += DrpySourceProvider(
                            site.key.ifBlank { site.name },
                            site.name.ifBlank { site.key },
                            ext,
                            zone,
                        )
                    } else {
                        unsupported += site.name + "（" + channelName(site) + "）"
                    }
                }
                else ->
                    unsupported += site.name + "（" + channelName(site) + "）"
            }
        }

        // 按类型权重降序：采集站优先
        val sorted = providers.sortedByDescending { weight(it.kind) }
        // Only this zone's providers and parses are replaced, so the other zone keeps whatever its
        // last load produced.
        if (zone == Zone.VIP) {
            vipProviders = sorted
            vipParses = config.parses
        } else {
            videoProviders = sorted
            videoParses = config.parses
        }
        // Lives, hot words, notice, noticeEnabled and ads are global rather than per zone, so the
        // most recent load of either zone sets them.
        liveUrls = config.lives.mapNotNull { live -> live.url.trim().takeIf { it.isNotBlank() } }
        hotWords = config.hotWords.map { it.trim() }.filter { it.isNotBlank() }
        notice = config.notice.trim()
        noticeEnabled = config.noticeEnabled
        ads = config.ads
        // providersReady counts every provider built, drpy ones included, while configTotal counts all
        // sites regardless of zone or enabled flag.
        lastReport = LoadReport(
            configTotal = config.sites.size,
            providersReady = providers.size,
            unsupported = unsupported,
            source = source,
        )
        lastReport
    }

    /** 拉取并返回当前生效的配置，失败返回 null */
    suspend fun currentConfig(context: Context): SubscriptionConfig? = try {
        // Any exception thrown while obtaining the configuration is turned into null here.
        loadConfig(context).first
    } catch (_: Exception) { null }

    /**
     * 加载配置——【本地优先】：
     *  1) 优先读本地推送文件 filesDir/config.json；
     *  2) 本地无可用配置 → 加载远程订阅；
     *  3) 远程拉取/解析失败 → 回退内置出厂 assets/config.json 离线兜底；
     * 返回 (配置, 来源名)。
     */
    private suspend fun loadConfig(context: Context): Pair<SubscriptionConfig?, String> {
        // 1) 本地优先：filesDir/config.json（本地推送覆盖）
        try {
            val local = File(context.filesDir, "config.json")
            // Any local file whose text parses wins, even if it has no sites. A remote
            // configuration, by contrast, must have at least one site to be used.
            if (local.exists()) {
                // 按 UTF-8 读取
                val text = local.readText()
                if (text.isNotBlank()) {
                    parse(text)?.let { return it to "本地" }
                }
            }
        } catch (_: Exception) { /* 本地读取异常不影响后续 */ }

        // 2) 远程订阅
        AppConfig.subUrl.takeIf { it.isNotBlank() }?.let { url ->
            // 拉取 /api/v1/sources 的服务端评分写入健康度，失败静默
            try {
                // The ratings fetch runs before the subscription request. Its failures are
                // swallowed, so it never blocks loading.
                val base = extractBase(url)
                if (base.isNotBlank()) {
                    val s = Http.get(base + "/api/v1/sources")
                    if (!s.isNullOrBlank()) {
                        val ratings = SourceHealth.parseServerRatings(s)
                        if (ratings.isNotEmpty()) SourceHealth.updateServerRatings(ratings)
                    }
                }
            } catch (_: Exception) { }

            // 带上设备类型 client=tv|phone，能取到设备 ID 时附上 deviceId
            var link = if (url.contains("?")) "&" else "?"
            val ct = if (DeviceType.isTv(context)) "tv" else "phone"
            // If DeviceId.get throws, the id is blank and the deviceId parameter is left out.
            val did = runCatching { DeviceId.get(context) }.getOrDefault("")
            link += "client=$ct" + if (did.isNotBlank()) "&deviceId=$did" else ""
            val text = Http.get(url + link)
            if (!text.isNullOrBlank()) {
                // 服务端可能包 {code,data:{...}}，剥壳后再解析
                val content = unwrapEnvelope(text) ?: text
                // A remote configuration that parses but has no sites is discarded, and control
                // falls through to the bundled asset.
                parse(content)?.let { cfg ->
                    if (cfg.sites.isNotEmpty()) return cfg to "远程"
                }
            }
        }
        // 3) 回退：内置出厂配置(离线兜底)
        return try {
            val json = context.assets.open("config.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            // If the asset parses to null, the result is null labelled "内置", and load reports a
            // parse failure.
            parse(json) to "内置"
        } catch (e: Exception) {
            null to "内置读取失败"
        }
    }

    /** 剥 TVBox 信封：{"code":0,"data":{...}} → data 的 JSON 串；非信封或 code 非 0 返回 null */
    private fun unwrapEnvelope(text: String): String? = try {
        // Text that is not a JSON object makes asJsonObject throw. That yields null, so the caller
        // parses the raw text instead.
        val obj = JsonParser.parseString(text).asJsonObject
        if (obj.has("code") && obj.has("data")) {
            // For example, {"code":0,"data":{"sites":[]}} yields {"sites":[]}. A non-numeric code
            // throws and also yields null.
            if (obj.get("code").asInt != 0) null else obj.get("data").toString()
        } else null
    } catch (_: Exception) { null }

    /** 从 .../api/v1/subscribe 提取站点 base（"/api/" 之前的部分） */
    private fun extractBase(url: String): String {
        // Requires "/api/" after at least one character. For "host/api/v1/subscribe" the result is
        // "host"; a URL without "/api/" gives "".
        val i = url.indexOf("/api/")
        return if (i > 0) url.substring(0, i) else ""
    }

    /** 保存为本地推送配置并立即重新装载两区，返回是否成功 */
    suspend fun saveLocalConfig(context: Context, cfg: SubscriptionConfig): Boolean = withContext(Dispatchers.IO) {
        // A write that succeeds stays on disk even if a reload then throws, in which case the
        // method returns false.
        try {
            val json = Gson().toJson(cfg)
            File(context.filesDir, "config.json").writeText(json)
            // 立即按新配置装载两区（普通+加密）
            load(context, Zone.VIDEO); load(context, Zone.VIP)
            true
        } catch (e: Exception) { false }
    }

    /** 清空本地推送 → 回落远程/内置，立即重新装载 */
    suspend fun clearLocalConfig(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            // delete's result is ignored, so a missing file still leads to a reload and true.
            File(context.filesDir, "config.json").delete()
            load(context, Zone.VIDEO); load(context, Zone.VIP)
            true
        } catch (e: Exception) { false }
    }

    /** 是否存在本地推送文件 */
    fun hasLocalConfig(context: Context): Boolean = File(context.filesDir, "config.json").exists()

    /** 当前配置中的直播 url */
    fun liveUrls(): List<String> = liveUrls

    /** 按区取已装载的源/解析器：VIDEO=普通区，VIP=加密区 */
    fun providers(zone: Zone): List<SourceProvider> = if (zone == Zone.VIP) vipProviders else videoProviders
    fun parses(zone: Zone): List<ConfigParse> = if (zone == Zone.VIP) vipParses else videoParses

    // ===== 源识别与权重 =====

    fun classify(site: ConfigSite): SourceKind = when {
        // Order matters here. A type 3 site whose api neither ends in .js nor contains drpy falls
        // through to the csp_ and type 0 checks and otherwise ends up UNKNOWN.
        site.type == 1 && (site.api.contains("provide/vod") || site.api.contains("/api.php")) -> SourceKind.CMS
        site.type == 3 && (site.api.endsWith(".js") || site.api.contains("drpy")) -> SourceKind.PLATFORM
        site.api.startsWith("csp_") -> SourceKind.PLATFORM
        site.type == 0 -> SourceKind.PLATFORM
        else -> SourceKind.UNKNOWN
    }

    /**
     * Weights are used only for sorting. sortedByDescending is stable, so CMS providers come first
     * and each kind keeps its configuration order.
     */
    fun weight(kind: SourceKind): Int = when (kind) {
        SourceKind.CMS -> 100
        SourceKind.PLATFORM -> 50
        SourceKind.UNKNOWN -> 10
    }

    /** 源的通道展示名：采集站 / drpy JS / csp_ jar(type=0) */
    fun channelName(site: ConfigSite): String = when {
        // Rules run in order. A type 0 site whose api ends in .js is labelled as a jar crawler,
        // not as drpy.
        classify(site) == SourceKind.CMS -> "采集站"
        site.api.startsWith("csp_") || site.type == 0 -> "jar爬虫(待实现)"
        site.api.endsWith(".js") || site.api.contains("drpy") -> "drpy JS源(待实现)"
        else -> "未知"
    }

    // ===== 工具 =====

    private fun parse(json: String): SubscriptionConfig? = try {
        // Malformed JSON gives null instead of an exception, so each source in loadConfig can fall
        // through to the next.
        Gson().fromJson(json, SubscriptionConfig::class.java)
    } catch (e: Exception) { null }

    /**
     * 装载时规范化 api：取 `?` 前、去尾 `/`、去误带的 /api.php/provide/vod 后缀。
     * 兼容误录成 `xxx.com/api.php/provide/vod` 的行，只留站点根。
     */
    private fun ConfigSite.normalizeApi(): String = this.api
        .trim()
        .substringBefore("?")
        .trimEnd('/')
        .removeSuffix("/api.php/provide/vod")

    /** enabled=0 的站跳过；VIP 区只收 zone=vip 的站，其余区收非 vip 的站 */
    private fun ConfigSite.siteZoneMatch(zone: Zone): Boolean {
        // Only enabled == 0 excludes a site; any other value passes. The zone text is trimmed and
        // lowercased, so " VIP " is treated as vip and a blank zone goes to VIDEO.
        if (enabled == 0) return false
        val z = this.zone.trim().lowercase()
        return if (zone == Zone.VIP) z == "vip" else z != "vip"
    }
}
