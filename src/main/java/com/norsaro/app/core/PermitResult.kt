/*
 * A permit decision is either allowed, or denied with a code and a reason.
 */
package com.norsaro.app.core

/**
 * 许可判定结果
 */
sealed class PermitResult {
    /**
     * remain is -1 unless supplied.
     */
    data class Allowed(val remain: Int = -1) : PermitResult()
    data class Denied(val code: Int, val reason: String) : PermitResult()
}
