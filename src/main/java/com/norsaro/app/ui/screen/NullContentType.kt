/*
 * Content-type lookup that always returns null, giving every list item the same type.
 */
package com.norsaro.app.ui.screen

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
