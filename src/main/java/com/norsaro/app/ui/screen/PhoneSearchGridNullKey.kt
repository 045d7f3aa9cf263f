/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.norsaro.app.ui.screen

private val phoneSearchGridNullKey: (Any?) -> Nothing? = { null }
