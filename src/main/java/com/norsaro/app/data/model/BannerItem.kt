package com.norsaro.app.data.model

/** 轮播广告单条 */
data class BannerItem(
    val image: String = "",             // 图片链接
    val clickUrl: String = "",          // 点击跳转链接（可为空）
    val title: String = ""              // 广告标题（可为空）
)
