/*
 * Defines a closed set of three kinds, so a when expression over it can cover every case.
 */
package com.norsaro.app.data.model

/** 数据源类型 */
enum class SourceKind {
    PLATFORM, CMS, UNKNOWN
}
