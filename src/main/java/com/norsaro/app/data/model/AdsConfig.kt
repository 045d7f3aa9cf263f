package com.norsaro.app.data.model

// 广告相关数据类
data class AdsConfig(
    val enabled: Boolean = true,       // 广告总开关
    val splash: SplashAd = SplashAd(),         // 启动页广告
    val homeBanner: BannerAd = BannerAd(),    // 首页轮播广告
    val pause: PauseAd = PauseAd(),            // 暂停广告
    val qrcode: QrcodeAd = QrcodeAd(),        // 二维码广告
    val sidePoster: SidePosterAd = SidePosterAd()  // 侧边广告
) {
    /** 是否有任何广告内容 */
    val hasAny: Boolean get() = enabled && (
        (splash.enabled && splash.image.isNotBlank()) ||
        (homeBanner.enabled && homeBanner.items.any { it.image.isNotBlank() }) ||
        (pause.enabled && pause.image.isNotBlank()) ||
        (qrcode.enabled && qrcode.image.isNotBlank()) ||
        (sidePoster.enabled && sidePoster.image.isNotBlank())
    )
}
