/*
 * Keeps favorites and history as JSON arrays in two files under the app's files directory, using
 * one shared Gson instance. Each load parses the whole file and each save rewrites it. Read or
 * write failures are logged and swallowed, so callers always get a list back and never see an
 * exception.
 */
package com.norsaro.app.data.local

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norsaro.app.App
import java.io.File

/**
 * 本地存储管理器 — 使用 JSON 文件持久化收藏和历史。
 */
object LocalStore {

    /**
     * Saves use take(), which keeps the first entries, so the caller's list order decides what
     * survives. For example, saving 520 favorites keeps items 0–499.
     */
    private const val MAX_FAVORITE = 500
    private const val MAX_HISTORY  = 200
    private val gson = Gson()

    private fun getFavFile() = File(App.instance.filesDir, "favorites.json")
    private fun getHisFile() = File(App.instance.filesDir, "history.json")

    // ── 收藏操作 ──

    fun loadFavorites(): List<FavoriteItem> = readList(getFavFile())

    fun saveFavorites(list: List<FavoriteItem>) {
        writeList(getFavFile(), list.take(MAX_FAVORITE))
    }

    // ── 历史操作 ──

    fun loadHistory(): List<HistoryItem> = readList(getHisFile())

    fun saveHistory(list: List<HistoryItem>) {
        writeList(getHisFile(), list.take(MAX_HISTORY))
    }

    // ── 通用 JSON 读写 ──

    private inline fun <reified T> readList(file: File): List<T> {
        return try {
            // This return leaves readList itself, so a missing or zero-length file gives an empty
            // list without any parsing.
            if (!file.exists() || file.length() == 0L) return ArrayList()
            val json = file.readText()
            if (json.isBlank()) return ArrayList()
            // Because T is reified, the TypeToken captures the real element type, so Gson builds
            // that item class.
            val type = object : TypeToken<List<T>>() {}.type
            // If Gson yields null, this falls back to an empty mutable list.
            gson.fromJson<List<T>>(json, type) ?: ArrayList()
        } catch (e: Exception) {
            Log.e("NorsaroStore", "读取 ${file.name} 失败: ${e.message}")
            ArrayList()
        }
    }

    private fun <T> writeList(file: File, list: List<T>) {
        try {
            val json = gson.toJson(list)
            // Replaces the whole file. A failed write leaves the existing content untouched only
            // if the exception happens before any bytes are written.
            file.writeText(json)
        } catch (e: Exception) {
            Log.e("NorsaroStore", "写入 ${file.name} 失败: ${e.message}")
        }
    }

    // ── 工具方法 ──

    fun clearAll() {
        // The delete result is ignored, so a missing file is not an error.
        getFavFile().delete()
        getHisFile().delete()
    }

    fun sizeInfo(): String {
        // Both files are fully parsed just to count their entries.
        val favSize = loadFavorites().size
        val hisSize = loadHistory().size
        return "收藏 ${favSize} · 历史 ${hisSize}"
    }
}
