/*
 * Binds a detail-opening callback to one vod as a no-argument click action.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

internal class OpenDetailAction(
    private val onOpenDetail: (Vod) -> Unit,
    private val vod: Vod
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(vod)
    }
}
