/*
 * Suspending wrapper that asks WeatherClient to refresh, passing true.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.report.WeatherClient

private suspend fun refreshWeather() { WeatherClient.refresh(true) }
