package com.norsaro.app.data.update

import com.norsaro.app.BuildConfig

/**
 * 版本检查结果。
 *
 * - [minSupported]：当前版本低于它则视为强制更新（即使 force=false 也强制）。
 * - [force]：服务端要求强制。
 * - 有更新且任一条件成立时 [mustUpdate] = true。
 */
data class UpdateInfo(
    val latestCode: Int = 0,
    val latestName: String = "",
    val url: String = "",
    val force: Boolean = false,
    val changelog: String = "",
    val minSupported: Int = 0,
) {
    /** 有更新：latestCode 大于当前版本号。 */
    val hasUpdate: Boolean get() = latestCode > BuildConfig.VERSION_CODE
    /** 必须更新（强制）：有更新，且 force 字段为 true 或当前版本低于 minSupported。 */
    val mustUpdate: Boolean get() = hasUpdate && (force || BuildConfig.VERSION_CODE < minSupported)
}
