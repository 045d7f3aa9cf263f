/*
 * Always returns null, whatever argument it is given.
 */
package com.norsaro.app.ui.screen

private object TvItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
