/*
 * Builds a grid item key by joining a Vod's key with its siteKey.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private object VodKeySelector : (Vod) -> Any {
    override fun invoke(it: Vod): Any = it.key + it.siteKey
}
