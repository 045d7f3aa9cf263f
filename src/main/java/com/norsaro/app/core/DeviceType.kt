/*
 * Decides whether to treat the device as a TV. It checks, in order, the forced setting, the
 * leanback and Fire TV features, the television UI mode, and finally whether there is no
 * touchscreen. The first match returns true.
 */
package com.norsaro.app.core

import android.content.Context
import android.content.res.Configuration

object DeviceType {
    /** TV=leanback/电视 UI 模式/无触摸屏；否则按手机处理。 */
    fun isTv(context: Context): Boolean {
        if (AppConfig.forceTv) return true
        val pm = context.packageManager
        if (pm.hasSystemFeature("android.software.leanback")) return true
        if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true
        if ((context.resources.configuration.uiMode and
                        Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        ) {
            return true
        }
        // 无触摸屏设备按 TV 处理。
        return !pm.hasSystemFeature("android.hardware.touchscreen")
    }
}
