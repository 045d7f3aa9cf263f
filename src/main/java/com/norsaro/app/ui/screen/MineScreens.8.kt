/*
 * Gives MutableState holders named properties whose getter returns the state's value and whose
 * setter assigns it, so state.rank = 3 means state.value = 3. Each is a private top-level
 * extension visible only in this source file, with no storage of its own; every read and write
 * goes straight to the one MutableState instance.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.source.SourceHealth

// This file holds a part of the screen helpers in MineScreens. It contains small
// state reader and writer functions used by the rank and settings screens.

private var MutableState<Int>.rank: Int get() = value; set(v) { value = v }
/**
 * Every String-typed property here shares the receiver type MutableState<String>, so any such
 * state exposes all of them, and the chosen name does not limit which state is read or written.
 */
private var MutableState<String>.siteType: String get() = value; set(v) { value = v }
private var MutableState<String>.scanPath: String get() = value; set(v) { value = v }
private var MutableState<String>.fontLevel: String get() = value; set(v) { value = v }
private var MutableState<String>.timeFormat: String get() = value; set(v) { value = v }
/**
 * The setter swaps in the whole list reference in a single write.
 */
private var MutableState<List<SourceHealth.Health>>.healthList: List<SourceHealth.Health> get() = value; set(v) { value = v }
private var MutableState<List<ConfigSite>>.configSites: List<ConfigSite> get() = value; set(v) { value = v }
private var MutableState<String>.settingsField49: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField55: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField58: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField61: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField65: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField75: String get() = value; set(v) { value = v }
