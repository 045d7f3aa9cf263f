/*
 * Binds one video to the detail callback as a no-argument action.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

private fun phoneSearchVodOpenAction(
    onOpenDetail: (Vod) -> Unit,
    vod: Vod
): () -> Unit {
    return { onOpenDetail(vod) }
}
