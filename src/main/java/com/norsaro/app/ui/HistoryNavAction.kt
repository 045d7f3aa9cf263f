/*
 * Click handler that calls nav.push with the History screen.
 */
package com.norsaro.app.ui

internal class HistoryNavAction(
    private val nav: NavState
) : () -> Unit {
    override fun invoke() { nav.push(Screen.History) }
}
