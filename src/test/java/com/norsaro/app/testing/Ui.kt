package com.norsaro.app.testing

import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose screens of every window, through their semantics. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
object Ui {
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = buildList {
        if (v is ViewRootForTest) add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) addAll(composeRoots(v.getChildAt(i)))
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { composeRoots(it) }.flatMap { r ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        walk(r.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun textOf(n: SemanticsNode) =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString("") { it.text }

    fun dump(): String = roots().flatMap { composeRoots(it) }.joinToString("\n") { r ->
        fun walk(n: SemanticsNode, d: Int): String = " ".repeat(d) + "${n.id} ${n.boundsInRoot} ${textOf(n)} kids=${n.children.size}\n" + n.children.joinToString("") { walk(it, d + 1) }
        walk(r.semanticsOwner.unmergedRootSemanticsNode, 0)
    }

    fun focused(): String = nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }.joinToString("|") { n ->
        fun all(x: SemanticsNode): List<String> = listOf(textOf(x)) + x.children.flatMap { all(it) }
        all(n).filter { it.isNotEmpty() }.joinToString(" ") }

    fun texts(): List<String> = nodes().map { textOf(it) }.filter { it.isNotEmpty() }

    /**
     * Starts [activity] after clearing the state Compose's main-thread dispatcher keeps from an
     * earlier test in this JVM: Robolectric empties the main looper between tests, which would leave
     * that dispatcher marked as scheduled for callbacks that never run, and its queue unserved.
     */
    fun <T : android.app.Activity> start(activity: Class<T>, intent: android.content.Intent? = null): org.robolectric.android.controller.ActivityController<T> {
        val main = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        fun set(target: Any, name: String, value: Any) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(main, "scheduledTrampolineDispatch", false)
        set(main, "scheduledFrameDispatch", false)
        // Runs what is still queued there (such as the snapshot manager's resumed collector).
        (main as kotlinx.coroutines.CoroutineDispatcher).dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
        val controller = if (intent == null) org.robolectric.Robolectric.buildActivity(activity)
            else org.robolectric.Robolectric.buildActivity(activity, intent)
        return controller.setup()
    }

    /** Lets the main looper, its frames and background work run for [ms]. */
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // As Compose's own test rule does: lay out what composition changed before reading it.
            roots().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(10)
            left -= 20
        }
    }

    fun waitFor(what: String, timeoutMs: Long = 40_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            idle(60)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 40_000) = waitFor("'$text'", timeoutMs) { texts().any { it.contains(text) } }

    /** Clicks the nearest clickable node holding [text] (the last one on screen when several do, or the [first]). */
    fun click(text: String, first: Boolean = false) {
        waitForText(text)
        val node = (if (first) nodes().firstOrNull { textOf(it) == text } else nodes().lastOrNull { textOf(it) == text })
            ?: nodes().last { textOf(it).contains(text) }
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        requireNotNull(n) { "'$text' is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle(200)
    }

    /** Types into the first text field. */
    fun type(text: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        idle(100)
    }

    /** Leaves touch mode and hands focus to the Compose screen, as a remote's first key press does. */
    fun remote(activity: android.app.Activity) {
        composeRoots(activity.window.decorView).first().view.requestFocusFromTouch()
        idle(150)
    }

    /** A TV remote: its keys come from a D-pad. */
    private val remote = InputDeviceBuilder.newBuilder().setId(7).setName("remote").setSources(InputDevice.SOURCE_DPAD).build()

    /** Sends a key press (down and up) from the remote to the activity. */
    fun key(activity: android.app.Activity, code: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD).also { shadowOf(it).setDevice(remote) })
        idle(150)
    }

    /** Presses each key in turn: U, D, L, R for the D-pad, C for its centre. */
    fun keys(activity: android.app.Activity, keys: String) = keys.forEach {
        key(activity, mapOf('U' to KeyEvent.KEYCODE_DPAD_UP, 'D' to KeyEvent.KEYCODE_DPAD_DOWN, 'L' to KeyEvent.KEYCODE_DPAD_LEFT,
            'R' to KeyEvent.KEYCODE_DPAD_RIGHT, 'C' to KeyEvent.KEYCODE_DPAD_CENTER).getValue(it))
    }
}
