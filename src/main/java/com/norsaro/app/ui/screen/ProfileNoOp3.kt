package com.norsaro.app.ui.screen

/**
 * Function object whose invoke does nothing and returns Unit every call.
 */
object ProfileNoOp3 : () -> Unit {
    override operator fun invoke() = Unit
}
