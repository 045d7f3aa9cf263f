/*
 * Combines a vod's key with its site key to form a list item key.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

internal object VodKeyLambda : (Vod) -> Any {
    override fun invoke(vod: Vod): Any = vod.key + vod.siteKey
}
