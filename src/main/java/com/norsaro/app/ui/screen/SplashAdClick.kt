/*
 * Function object that passes the context and the splash ad's click URL to openAdUrl when invoked.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import com.norsaro.app.data.model.SplashAd

/** 开屏点击外链。 */
internal class SplashAdClick(
    private val ctx: Context,
    private val cfg: SplashAd,
) : () -> Unit {
    override fun invoke() {
        openAdUrl(ctx, cfg.clickUrl)
    }
}
