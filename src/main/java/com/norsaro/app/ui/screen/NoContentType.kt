package com.norsaro.app.ui.screen

/**
 * LazyListScope.items(contentType) 的默认 lambda：对任何条目都返回 null。
 */
val NoContentType: (Any?) -> Any? = { null }
