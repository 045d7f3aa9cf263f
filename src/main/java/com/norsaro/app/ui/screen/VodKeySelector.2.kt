package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

/**
 * LazyListScope.items(key) 使用的稳定 key 选择器。
 */
internal val VodKeySelector: (Vod) -> Any = { it.key + it.siteKey }
