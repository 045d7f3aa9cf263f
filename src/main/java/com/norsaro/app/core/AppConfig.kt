/*
 * Holds the global settings, each backed by one private SharedPreferences file. Every property
 * reads with a default and writes asynchronously through apply(). init must be called before any
 * of these properties is touched. The subscription URL also gives the server root, which imageUrl
 * uses to send public images through a proxy endpoint. Player buffer sizes are fixed values split
 * between TV and phone.
 */
package com.norsaro.app.core

import android.content.Context
import android.content.SharedPreferences
import java.net.URI
import java.net.URLEncoder

/**
 * 全局配置。
 */
object AppConfig {

    // 订阅地址（拉取资源源配置）。默认主域
    const val DEFAULT_SUB_URL = "http://media.example/api/v1/config"
    // 自家域名 / 旧 IP：图片直出，不走反代
    const val OWN_HOST = "media.example"
    const val LEGACY_HOST = "203.0.113.10"
    // 172.16.0.0/12 内网段，编译一次供 imageUrl 复用
    private val PRIVATE_172 = Regex("^172\\.(1[6-9]|2\\d|3[01])\\.")
    private const val KEY_UA = "user_agent"
    private const val KEY_FORCE_TV = "force_tv"
    private const val KEY_SUB_URL = "sub_url"
    private const val KEY_SERVER_MODE = "server_mode"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_SERVER_TOKEN = "server_token"
    private const val KEY_CARD_MODE = "card_mode"
    private const val KEY_AD_MODE = "ad_mode"

    // 服务端模式开关（默认关）
    var serverMode: Boolean
        get() = sp.getBoolean(KEY_SERVER_MODE, false)
        set(v) = sp.edit().putBoolean(KEY_SERVER_MODE, v).apply()
    var serverUrl: String
        get() = sp.getString(KEY_SERVER_URL, "") ?: ""
        set(v) = sp.edit().putString(KEY_SERVER_URL, v).apply()
    var serverToken: String
        get() = sp.getString(KEY_SERVER_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(KEY_SERVER_TOKEN, v).apply()
    // 卡密模式：默认关
    var cardMode: Boolean
        get() = sp.getBoolean(KEY_CARD_MODE, false)
        set(v) = sp.edit().putBoolean(KEY_CARD_MODE, v).apply()
    // 广告模式开关（默认关）
    var adMode: Boolean
        get() = sp.getBoolean(KEY_AD_MODE, false)
        set(v) = sp.edit().putBoolean(KEY_AD_MODE, v).apply()
    // 强制按 TV 处理
    var forceTv: Boolean
        get() = sp.getBoolean(KEY_FORCE_TV, false)
        set(v) = sp.edit().putBoolean(KEY_FORCE_TV, v).apply()
    var subUrl: String
        get() = sp.getString(KEY_SUB_URL, DEFAULT_SUB_URL) ?: DEFAULT_SUB_URL
        set(v) = sp.edit().putString(KEY_SUB_URL, v).apply()

    // 服务器根地址：从 subUrl 推（…/api/v1/config → …）
    val serverRoot: String get() {
        val s = subUrl
        val i = s.indexOf("/api/")
        if (i > 0) return s.substring(0, i)
        return runCatching { s.substringBeforeLast("/").substringBeforeLast("/") }.getOrDefault("")
    }

    // 把图片 URL 给 Coil 之前处理一遍：
    //  1) 自家域名 / 旧 IP、内网 / localhost 保持原样
    //  2) 其它公网图片 → 走服务器 /api/v1/proxy 反代
    fun imageUrl(raw: String): String {
        if (raw.isBlank()) return ""
        // Values that are not http(s), such as relative paths, are returned unchanged.
        if (!raw.startsWith("http://") && !raw.startsWith("https://")) return raw
        val host = runCatching { URI(raw).host ?: "" }.getOrDefault("")
        if (host.isBlank()) return raw
        // 内网 / localhost / 自家域名不动
        if (host.startsWith("127.") || host.startsWith("10.") || host.startsWith("192.168.") ||
            PRIVATE_172.containsMatchIn(host) ||
            host == OWN_HOST || host.endsWith(".$OWN_HOST") ||
            host == LEGACY_HOST || host == "localhost") return raw
        val root = serverRoot
        if (root.isBlank()) return raw
        // 公网图片一律走反代
        return "$root/api/v1/proxy?url=" + URLEncoder.encode(raw, "UTF-8")
    }
    var userAgent: String
        get() = sp.getString(KEY_UA, DEFAULT_UA) ?: DEFAULT_UA
        set(v) = sp.edit().putString(KEY_UA, v).apply()

    const val DEFAULT_UA = "Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    // true 才启动内嵌管理后台（默认关）
    var adminEnabled = false

    // ExoPlayer 缓冲参数（TV / 手机）
    fun minBufferMs(isTv: Boolean) = if (isTv) 5000 else 8000
    fun maxBufferMs(isTv: Boolean) = if (isTv) 20000 else 30000
    fun bufferForPlaybackMs(isTv: Boolean) = if (isTv) 1200 else 1500
    fun bufferForPlaybackAfterRebufferMs(isTv: Boolean) = if (isTv) 2200 else 2500

    private const val SP_NAME = "norsaro_config"
    /**
     * Only init assigns this. Reading any preference-backed property before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    fun init(context: Context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }
}
