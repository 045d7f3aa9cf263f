/*
 * Function object that runs the wrapped dismiss callback when invoked.
 */
package com.norsaro.app.ui.screen

/** 执行开屏退出回调。 */
internal class SplashDismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() = onDismiss()
}
