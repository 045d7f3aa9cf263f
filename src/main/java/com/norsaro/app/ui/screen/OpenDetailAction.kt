/*
 * Holds one Vod and passes it to the detail callback when invoked.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

internal class OpenDetailAction(
    private val onOpenDetail: (Vod) -> Unit,
    private val vod: Vod,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(vod)
    }
}
