/*
 * Runs SelfTest.run and reports its wall-clock duration in testMsg, then clears the testing flag.
 */
package com.norsaro.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norsaro.app.debug.SelfTest

import kotlinx.coroutines.CoroutineScope

internal class SelfTestCoroutineB(private val context: Context, private val testMsg: MutableState<String>, private val testing: MutableState<Boolean>) {
    /**
     * runCatching absorbs any throw, so the message and flag always update; a 1250 ms run yields
     * "完成 1250ms".
     */
    suspend operator fun invoke(scope: CoroutineScope) { val t0 = System.currentTimeMillis(); runCatching { SelfTest.run(context) }; testMsg.value = "完成 ${System.currentTimeMillis() - t0}ms"; testing.value = false }
}
