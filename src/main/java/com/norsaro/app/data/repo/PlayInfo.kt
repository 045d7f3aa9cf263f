/*
 * Carries a playable URL plus optional MIME type, referer and level.
 */
package com.norsaro.app.data.repo

data class PlayInfo(val url: String, val mimeType: String?, val referer: String = "", val level: String = "L1")
