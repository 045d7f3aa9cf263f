/*
 * Stand-in for the com.quickjs library (QuickJS bindings), whose native library does not load on
 * the JVM and which the registry here does not serve. It keeps only the members that
 * data/js/JsRuntime.kt and data/js/JsEngine.kt call, and hands the work to Mozilla Rhino run in
 * interpreted mode, so that it also works inside Robolectric's class loader.
 */
package com.quickjs

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/** Runs [block] with a Rhino context entered on this thread (nested calls reuse it). */
internal fun <T> withRhino(block: (Context) -> T): T {
    val cx = Context.enter()
    try {
        cx.optimizationLevel = -1
        cx.languageVersion = Context.VERSION_ES6
        return block(cx)
    } finally {
        Context.exit()
    }
}

class QuickJS private constructor() {
    fun createContext(): JSContext = JSContext()
    fun close() {}

    companion object {
        @JvmStatic fun createRuntime(): QuickJS = QuickJS()
    }
}

class JSContext internal constructor() {
    internal val scope: ScriptableObject = withRhino { it.initStandardObjects() }

    private fun run(script: String, file: String): Any? =
        withRhino { it.evaluateString(scope, script, file, 1, null) }

    fun executeStringScript(script: String, file: String): String = Context.toString(run(script, file))
    fun executeIntegerScript(script: String, file: String): Int = Context.toNumber(run(script, file)).toInt()
    fun executeVoidScript(script: String, file: String) { run(script, file) }

    /** Defines a global function [name] that calls [callback] with its arguments. */
    fun registerJavaMethod(callback: JavaCallback, name: String) {
        val ctx = this
        val fn = object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
                val result = callback.invoke(thisObj?.let { JSObject(ctx, it) }, JSArray(ctx, args))
                return if (result is JSObject) result.target else Context.javaToJS(result, scope)
            }
        }
        ScriptableObject.putProperty(scope, name, fn)
    }

    fun close() {}
}

fun interface JavaCallback {
    fun invoke(receiver: JSObject?, args: JSArray?): Any?
}

open class JSObject internal constructor(val context: JSContext, internal val target: Scriptable) {
    constructor(context: JSContext) : this(context, withRhino { it.newObject(context.scope) })

    val keys: List<String> get() = target.ids.filterIsInstance<String>()

    fun contains(key: String): Boolean = ScriptableObject.hasProperty(target, key)

    fun set(key: String, value: Any?): JSObject {
        ScriptableObject.putProperty(target, key, Context.javaToJS(value, context.scope))
        return this
    }

    fun getString(key: String): String? = text(ScriptableObject.getProperty(target, key))

    fun getObject(key: String): JSObject? =
        (ScriptableObject.getProperty(target, key) as? Scriptable)?.let { JSObject(context, it) }

    internal fun text(v: Any?): String? =
        if (v == null || v is Undefined || v == Scriptable.NOT_FOUND) null else Context.toString(v)
}

/** The arguments a JS call hands to a [JavaCallback]. */
class JSArray internal constructor(context: JSContext, private val args: Array<Any?>) :
    JSObject(context, withRhino { it.newArray(context.scope, args) }) {
    fun length(): Int = args.size
    fun getString(index: Int): String? = text(args.getOrNull(index))
    fun getObject(index: Int): JSObject? = (args.getOrNull(index) as? Scriptable)?.let { JSObject(context, it) }
}
