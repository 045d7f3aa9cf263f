/*
 * Runs JavaScript snippets in QuickJS, with each call building a fresh runtime and context,
 * evaluating, then closing both, so no script state carries over between calls. Any Throwable from
 * setup or evaluation becomes null, or a FAIL string for the self-test, instead of propagating.
 */
package com.norsaro.app.data.js

import android.util.Log
import com.quickjs.JSContext
import com.quickjs.QuickJS

/** QuickJS 封装：脚本求值 */
object JsEngine {
    /**
     * Script name passed with every evaluation in all three methods.
     */
    private const val FILE = "norsaro_eval.js"

    /**
     * Returns the script's result as a string, or null after logging the message if creating the
     * engine or running the script throws.
     */
    fun evalString(script: String): String? {
        // Declared outside try so finally can close whatever was created before a failure.
        var rt: QuickJS? = null
        var ctx: JSContext? = null
        return try {
            rt = QuickJS.createRuntime()
            ctx = rt.createContext()
            ctx.executeStringScript(script, FILE)
        } catch (e: Throwable) {
            Log.e("NorsaroJs", "eval 失败: ${e.message}")
            null
        } finally {
            // 关闭失败不影响结果
            runCatching { ctx?.close() }
            // Runtime is closed after the context that was created from it.
            runCatching { rt?.close() }
        }
    }

    /**
     * Same lifecycle as evalString but expects an integer result, and returns null on failure
     * without logging.
     */
    fun evalInt(script: String): Int? {
        var rt: QuickJS? = null
        var ctx: JSContext? = null
        return try {
            rt = QuickJS.createRuntime()
            ctx = rt.createContext()
            ctx.executeIntegerScript(script, FILE)
        } catch (e: Throwable) {
            null
        } finally {
            runCatching { ctx?.close() }
            runCatching { rt?.close() }
        }
    }

    /** 自检：引擎起没起来 + 跑简单算式和字符串拼接 */
    fun selfTest(): String {
        // Timing starts before runtime creation, so dt covers engine startup plus four evaluations
        // sharing one context.
        val t0 = System.currentTimeMillis()
        var rt: QuickJS? = null
        var ctx: JSContext? = null
        return try {
            rt = QuickJS.createRuntime()
            ctx = rt.createContext()
            val a = ctx.executeIntegerScript("1+1", FILE)
            val s = ctx.executeStringScript("'hello' + ' js'", FILE)
            val j = ctx.executeStringScript("JSON.stringify([1,2,3])", FILE)
            val fn = ctx.executeStringScript("(function(x){return x*2})(21).toString()", FILE)
            val dt = System.currentTimeMillis() - t0
            "OK ${dt}ms | int=$a str=$s arr=$j fn=$fn"
        } catch (e: Throwable) {
            "FAIL: ${e.javaClass.simpleName}: ${e.message}"
        } finally {
            runCatching { ctx?.close() }
            runCatching { rt?.close() }
        }
    }
}
