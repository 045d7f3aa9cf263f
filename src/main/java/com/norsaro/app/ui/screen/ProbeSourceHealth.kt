/*
 * Probes every video-zone provider through SourceHealth, stores the results in healthList, and
 * only then clears the probing flag.
 */
package com.norsaro.app.ui.screen

import androidx.compose.runtime.MutableState
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.source.SourceHealth
import com.norsaro.app.data.source.SourceManager

private suspend fun probeSourceHealth(healthList: MutableState<List<SourceHealth.Health>>, probing: MutableState<Boolean>) {
    val providers = SourceManager.providers(Zone.VIDEO)
    healthList.value = SourceHealth.probeAll(providers)
    probing.value = false
}
