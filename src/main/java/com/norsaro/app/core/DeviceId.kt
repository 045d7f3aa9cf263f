/*
 * Builds a device fingerprint. It joins ANDROID_ID, model, manufacturer, board and screen width
 * with '|', then hashes the result to uppercase MD5 hex. shortId takes the first eight characters.
 */
package com.norsaro.app.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * 设备指纹：多字段组合后取 MD5（大写）
 */
object DeviceId {
    fun get(context: Context): String {
        val androidId = try {
            // An ID that is missing or cannot be read becomes empty, so the hash then depends only
            // on the hardware fields.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        val raw = buildString {
            append(androidId).append('|')
            append(Build.MODEL ?: "").append('|')
            append(Build.MANUFACTURER ?: "").append('|')
            append(Build.BOARD ?: "").append('|')
            append(context.resources.displayMetrics.widthPixels)
        }
        return md5(raw).uppercase()
    }

    /** 指纹前 8 位 */
    fun shortId(context: Context): String = get(context).take(8)

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in digest) {
            val v = b.toInt() and 0xff
            // Bytes below 16 get a leading zero, so each byte gives two hex digits and the result
            // is always 32 characters.
            if (v < 16) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }
}
