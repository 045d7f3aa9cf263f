/*
 * Builds a video's grid item key by concatenating its key and siteKey.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private val phoneSearchVodKey: (Vod) -> String = { it.key + it.siteKey }
