package com.norsaro.app.data.model

/** 首页轮播广告（多条） */
data class BannerAd(
    val enabled: Boolean = false,      // 是否启用首页轮播
    val items: List<BannerItem> = emptyList()  // 轮播列表
)
