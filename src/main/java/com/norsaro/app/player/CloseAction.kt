/*
 * Finishes the context when it is an Activity; otherwise does nothing.
 */
package com.norsaro.app.player

import android.app.Activity
import android.content.Context

internal class CloseAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        (context as? Activity)?.finish()
    }
}
