/*
 * Combines vod.key and vod.siteKey with plus to form one item key.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private object VodKey : (Vod) -> Any {
    override fun invoke(vod: Vod): Any = vod.key + vod.siteKey
}
