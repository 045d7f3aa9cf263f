/*
 * Callable that discards whatever it receives and always yields null.
 */
package com.norsaro.app.ui.screen

private object SubItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
