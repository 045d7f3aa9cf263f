/*
 * Resolves one chosen episode to a playable stream and opens the player, reporting progress and
 * every failure through detailMsg. The steps run in a fixed order: episode lookup, permit check,
 * route resolution, history write, player launch. Each failure writes its message and returns, so
 * later steps run only after all earlier ones succeed.
 */
package com.norsaro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norsaro.app.core.AuthManager
import com.norsaro.app.core.PermitResult
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.repo.DataSourceFactory
import com.norsaro.app.data.router.PlayRouter
import com.norsaro.app.player.PlayerActivity

/** ===== 播放：先过 AuthManager，再解析 ===== */
internal suspend fun doPlay(
    vod: Vod,
    lineIndex: Int,
    epIndex: Int,
    context: Context,
    detailMsg: MutableState<String>,
    detailVod: MutableState<Vod?>,
    zone: MutableState<Zone>
) {
    detailMsg.value = "解析中…"
    val source = DataSourceFactory.create(vod.zone)
    // 选集取自详情页加载的 vod
    val target = detailVod.value?.lines?.getOrNull(lineIndex)?.episodes?.getOrNull(epIndex)
    // The episode comes only from detailVod, so while detailVod is null this branch is taken even
    // though vod was passed in.
    if (target == null) {
        detailMsg.value = "该集不存在"
        return
    }

    // 授权拦截
    val permit = AuthManager.checkPermit(target.url, vod.zone == Zone.VIP)
    // Only a Denied result blocks playback, and the VIP flag sent to the check comes from
    // vod.zone.
    if (permit is PermitResult.Denied) {
        detailMsg.value = permit.reason
        return
    }

    // 优先用详情页的完整 vod 解析
    val hit = PlayRouter.resolve(detailVod.value ?: vod, epIndex, source)
    // Null means no line could resolve this episode index.
    if (hit == null) {
        detailMsg.value = "所有线路都解析失败，试试换线路"
        return
    }

    detailMsg.value = "解析成功 [${hit.info.level}] 线路：${hit.lineName}"
    HistoryStore.add(vod, hit.episodeName, epIndex, lineIndex) // 写入观看历史
    // The player's VIP flag comes from the zone state, not from vod.zone as in the permit check.
    PlayerActivity.start(
        context,
        hit.info.url,
        hit.info.mimeType,
        hit.info.referer,
        "${vod.name} · ${hit.episodeName}",
        vod.key,
        HistoryStore.progressOf(vod.key),
        vod.siteName.ifBlank { hit.lineName }, // 所属站点，为空时用线路名
        zone.value == Zone.VIP
    )
}
