/*
 * Category entry whose typeId defaults to its name when none is given.
 */
package com.norsaro.app.ui.screen

data class CateEntry(val name: String, val typeId: String = name)
