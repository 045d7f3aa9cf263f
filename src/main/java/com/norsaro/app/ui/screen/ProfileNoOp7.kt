package com.norsaro.app.ui.screen

/**
 * Singleton () -> Unit callback that performs no action when invoked.
 */
object ProfileNoOp7 : () -> Unit {
    override operator fun invoke() = Unit
}
