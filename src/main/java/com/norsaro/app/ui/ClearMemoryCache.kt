/*
 * Singleton no-argument callback that calls MemoryCache.clearAll() on each invocation.
 */
package com.norsaro.app.ui

import com.norsaro.app.data.cache.MemoryCache

internal object ClearMemoryCache : () -> Unit {
    override fun invoke() { MemoryCache.clearAll() }
}
