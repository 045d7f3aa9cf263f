/*
 * Content-type selector that returns null for every item, so no item gets a distinct content type.
 */
package com.norsaro.app.ui.screen

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
