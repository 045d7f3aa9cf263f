/*
 * Gives each result one list key by joining its key and site key with +.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

internal object TvSearchResultKey : (Vod) -> Any {
    override fun invoke(vod: Vod): Any {
        return vod.key + vod.siteKey
    }
}
