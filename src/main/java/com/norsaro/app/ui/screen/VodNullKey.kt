/*
 * Function object returning null for any input, including null itself.
 */
package com.norsaro.app.ui.screen

private object VodNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
