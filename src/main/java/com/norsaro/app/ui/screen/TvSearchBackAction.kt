/*
 * Wraps the back callback in a new lambda that just calls it.
 */
package com.norsaro.app.ui.screen

private fun tvSearchBackAction(onBack: () -> Unit): () -> Unit {
    return { onBack() }
}
