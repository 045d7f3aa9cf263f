package com.norsaro.app.ui

private class HistoryNavAction(
    private val nav: NavState
) : () -> Unit {
    override fun invoke() { nav.push(Screen.History) }
}
