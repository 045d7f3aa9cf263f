package com.norsaro.app.ui.screen

/**
 * Callable object that ignores every call and simply returns Unit.
 */
object ProfileNoOp6 : () -> Unit {
    override operator fun invoke() = Unit
}
