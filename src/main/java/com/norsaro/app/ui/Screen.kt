/*
 * A sealed set of destinations made of singleton objects plus Detail, which carries a Vod and is
 * equal when its Vod is equal.
 */
package com.norsaro.app.ui

import com.norsaro.app.data.model.Vod

sealed class Screen {
    data object Home : Screen()
    data object Search : Screen()
    data object History : Screen()
    data object Live : Screen()
    data object Category : Screen()
    data class Detail(val vod: Vod) : Screen()
    data object Rank : Screen()
    data object Settings : Screen()
    data object Profile : Screen()
}
