/*
 * Turns a per-Vod content-type function into a per-index one, as ItemKeyAt does for keys.
 */
package com.norsaro.app.ui.screen

import com.norsaro.app.data.model.Vod

/**
 * 用内容类型选择器适配 `contentTypeAt(idx) = contentType(items[idx])`。
 */
class ContentTypeAt(
    private val contentType: (Vod) -> Any?,
    private val items: List<Vod>,
) : (Int) -> Any? {
    /**
     * The result may be null, as NoContentType always returns.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
