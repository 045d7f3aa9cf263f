/*
 * Always returns a LocalDataSource for the given zone, VIDEO by default.
 */
package com.norsaro.app.data.repo

import com.norsaro.app.data.model.Zone

/** 数据源工厂 */
object DataSourceFactory {
    fun create(zone: Zone = Zone.VIDEO): VodDataSource = LocalDataSource(zone)
}
