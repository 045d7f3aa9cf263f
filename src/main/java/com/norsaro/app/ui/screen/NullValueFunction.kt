/*
 * A function that ignores its argument and always returns null.
 */
package com.norsaro.app.ui.screen

private object NullValueFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
