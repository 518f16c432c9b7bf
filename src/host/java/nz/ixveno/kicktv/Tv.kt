/*
 * The host's part of the start: MainActivity under Robolectric as a TV runs it, against the Kick stand-in
 * (stubs/kick.py). It sends remote keys the way the system does, lets real time pass for the network, reads
 * what the screens show and saves screenshots.
 */
package nz.ixveno.kicktv

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class Tv {
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    /** Starts the app; a second call is a restart that keeps what the app saved. */
    fun launch(): Tv {
        stub()
        close()
        if (controller == null) {
            // The native graphics' class references (java.nio buffers) are looked up here, on the test's thread:
            // looked up first from the thread where coil decodes, they are not found and the process aborts.
            frame.copyPixelsToBuffer(ByteBuffer.allocate(4))
            // A new Tv is a new process: the factory that a process keeps for its application's view models
            // must not hand them an application (and its saved data) from an earlier test.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return settle()
    }

    /** Ends the app as the system does, so that its player and media session are released. */
    fun close() {
        controller?.run { pause().stop().destroy() } ?: return
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] of real time pass, the app's clock keeping step, so that network answers arrive. */
    fun settle(ms: Long = 400): Tv {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            idle(50)
        }
        return this
    }

    /** Runs what is due on the main thread within [ms], then draws each window once more. */
    private fun idle(ms: Long) {
        windows().filter { drawn.add(it) }.forEach { window -> window.viewTreeObserver.addOnPreDrawListener { draw(window); true } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        windows().forEach(::draw)
    }

    /**
     * Each window's frame draws it, as a device's does (Robolectric's own frames skip drawing): Compose lays out
     * its changes when it draws, and a view that was never drawn asks for no new frame. A window draws once a
     * moment of the app's clock: an animation asks for its next frame at once, and the clock only moves between
     * steps here.
     */
    private fun draw(window: View) {
        if (window.width <= 0 || window.height <= 0 || lastDrawn[window] == SystemClock.uptimeMillis()) return
        lastDrawn[window] = SystemClock.uptimeMillis()
        if (frame.width != window.width || frame.height != window.height) {
            frame.recycle()
            frame = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        }
        window.draw(Canvas(frame))
    }

    private var frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private val drawn = mutableSetOf<View>()
    private val lastDrawn = mutableMapOf<View, Long>()

    /** Waits (up to [seconds]) until [done] holds. */
    fun until(seconds: Int = 10, done: Tv.() -> Boolean): Tv {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() >= end) screenshot(File("target/timed-out.png"))
            check(System.currentTimeMillis() < end) { "Timed out; the screen (target/timed-out.png) shows ${texts()}" }
            settle(100)
        }
        return this
    }

    /** Presses and releases [code] on the top window (a dialog when one shows); held, the press lasts 0.6 s. */
    fun press(code: Int, held: Boolean = false, meta: Int = 0): Tv {
        val time = SystemClock.uptimeMillis()
        send(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0, meta))
        if (held) settle(600)
        send(KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta))
        return settle()
    }

    fun press(vararg codes: Int): Tv = apply { codes.forEach { press(it) } }

    /** Types [text] on the remote's keyboard. */
    fun type(text: String): Tv = apply {
        text.forEach {
            when (it) {
                '_' -> press(KeyEvent.KEYCODE_MINUS, meta = KeyEvent.META_SHIFT_ON)
                '-' -> press(KeyEvent.KEYCODE_MINUS)
                else -> press(KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar()))
            }
        }
    }

    private fun send(event: KeyEvent) {
        val dialog = dialogs().lastOrNull()
        val root = (dialog?.window ?: activity.window).decorView
        val handled = dialog?.dispatchKeyEvent(event) ?: activity.dispatchKeyEvent(event)
        // What the system's input stage does with an arrow key that no view took: moves the focus on, or gives
        // a window that has lost its focus its default one.
        val direction = arrows[event.keyCode]
        if (!handled && direction != null && event.action == KeyEvent.ACTION_DOWN) {
            val focused = root.findFocus()
            if (focused == null) root.restoreDefaultFocus() else focused.focusSearch(direction)?.requestFocus(direction)
        }
        idle(1)
    }

    private val arrows = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
    )

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun windows(): List<View> = listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }

    private fun nodes(windows: List<View> = windows()): List<SemanticsNode> = windows.flatMap { compose(it) }.flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
    }

    private fun compose(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { compose(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every text and content description on screen, the top window last. */
    fun texts(): List<String> = nodes().flatMap(::words)

    /** The texts and content descriptions of the top window alone. */
    fun top(): List<String> = nodes(windows().takeLast(1)).flatMap(::words)

    /** The texts and content descriptions inside the focused control of the top window. */
    fun focused(): List<String> = nodes(windows().takeLast(1)).filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
        .flatMap { node -> generateSequence(listOf(node)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten() }
        .flatMap(::words)

    private fun words(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun shows(vararg text: String) = texts().containsAll(text.toList())

    /** Draws the screen, dialogs over the activity, into a PNG. */
    fun screenshot(file: File): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The stand-in runs in a process of its own (Maven starts it with stubs/serve.sh): this waits until it answers. */
    private fun stub() {
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("The Kick stand-in is not answering on port 443: start it with stubs/serve.sh target/stub")
    }
}
