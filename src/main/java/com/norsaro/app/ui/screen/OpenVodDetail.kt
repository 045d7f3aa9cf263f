/*
 * Binds one Vod to onOpenDetail as a no-argument click handler, so each card gets its own action.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

/**
 * "进入 vod 详情" 的点击回调，把对应的 vod 交给 onOpenDetail。
 */
internal class OpenVodDetail(
    private val onOpenDetail: (Vod) -> Unit,
    private val vod: Vod,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(vod)
    }
}
