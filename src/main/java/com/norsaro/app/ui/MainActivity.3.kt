/*
 * Thin private helpers that get or set the value of a Compose MutableState cell passed in by the
 * caller. None of them keeps state of its own; each call goes straight to the given cell, so
 * callers must pass the exact cell they mean to observe or change.
 */
package com.norsaro.app.ui

import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.update.UpdateInfo
import com.norsaro.app.ui.screen.CateEntry

// Accessors that read and write the Compose state cells used by the root screen.

private fun readVods(state: MutableState<List<Vod>>): List<Vod> = state.value

/**
 * Reading value inside composition subscribes the reading scope, so a later write to this cell
 * recomposes that scope.
 */
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    // Assigning value marks the cell changed through the snapshot system, which tells every scope
    // that read it.
    state.value = value
}

private fun readTextA(state: MutableState<String>): String = state.value

private fun readZone(state: MutableState<Zone>): Zone = state.value

private fun readIndexA(state: MutableState<Int>): Int = state.value

/**
 * No range check is made here; any Int, negative included, is stored as given, so index limits are
 * the caller's job.
 */
private fun writeIndexA(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readCateEntries(state: MutableState<List<CateEntry>>): List<CateEntry> = state.value

private fun readIndexB(state: MutableState<Int>): Int = state.value

private fun writeIndexB(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readTextB(state: MutableState<String>): String = state.value

private fun readVod(state: MutableState<Vod>): Vod = state.value

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextC(state: MutableState<String>): String = state.value

private fun readVodsB(state: MutableState<List<Vod>>): List<Vod> = state.value

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextD(state: MutableState<String>): String = state.value

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextE(state: MutableState<String>): String = state.value

/**
 * Like the other getters, this returns the value of the current snapshot.
 */
private fun readUpdateInfo(state: MutableState<UpdateInfo>): UpdateInfo = state.value

private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIndexC(state: MutableState<Int>): Int = state.value

private fun writeIndexC(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readTextF(state: MutableState<String>): String = state.value

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setters exist only for Boolean and Int cells; this file offers no way to write the list, text,
 * Zone, Vod or UpdateInfo cells.
 */
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
