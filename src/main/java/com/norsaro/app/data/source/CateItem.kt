/*
 * One category entry, counted as top level when pid is "0", blank or its own id.
 */
package com.norsaro.app.data.source

data class CateItem(val id: String, val name: String, val pid: String = "0") {
    val isTop: Boolean get() = pid == "0" || pid.isBlank() || pid == id // 部分站 pid=id 自指也算顶层
}
