/*
 * Callable that sets st.subIndex to the fixed value i when invoked.
 */
package com.norsaro.app.ui.screen

internal class TvSubCategorySelect(
    val st: CateState,
    val i: Int
) : () -> Unit {
    override fun invoke() { st.subIndex = i }
}
