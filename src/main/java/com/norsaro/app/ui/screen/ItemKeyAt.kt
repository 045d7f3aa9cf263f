/*
 * Turns a per-Vod key function into a per-index one for lazy list keys.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

/**
 * 用稳定 key 选择器适配 `keyAt(idx) = key(items[idx])`，让 LazyListScope.items(key) 走
 * "索引到稳定 key" 的两段翻译。
 */
class ItemKeyAt(
    private val key: (Vod) -> Any,
    private val items: List<Vod>,
) : (Int) -> Any {
    /**
     * An idx outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
