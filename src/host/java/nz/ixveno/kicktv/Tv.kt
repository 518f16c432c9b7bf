/*
 * The host's part of the start: MainActivity under Robolectric as a TV runs it, against the Kick stand-in
 * (stubs/kick.py). It sends remote keys the way the system
 * does, lets real time pass for the network, reads what the screens show and saves screenshots.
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
        // The native graphics' class references (java.nio buffers) are looked up here, on the test's thread:
        // looked up first from the thread where coil decodes, they are not found and the process aborts.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        controller?.run { pause().stop().destroy() }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return settle()
    }

    /** Lets [ms] of real time pass, the app's clock keeping step, so that network answers arrive. */
    fun settle(ms: Long = 400): Tv {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            idle(50)
        }
        return this
    }

    /**
     * Runs what is due on the main thread within [ms], then lays out the screens as a frame would: Compose lays
     * out changes when it draws, and nothing draws here between screenshots.
     */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        windows().flatMap { compose(it) }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (up to [seconds]) until [done] holds. */
    fun until(seconds: Int = 10, done: Tv.() -> Boolean): Tv {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${texts()}" }
            settle(100)
        }
        return this
    }

    /** Presses and releases [code] on the top window (a dialog when one shows); held, the press lasts a second. */
    fun press(code: Int, held: Boolean = false): Tv {
        val time = SystemClock.uptimeMillis()
        send(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
        if (held) idle(1000)
        send(KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        return settle()
    }

    fun press(vararg codes: Int): Tv = apply { codes.forEach { press(it) } }

    /** Types [text] on the remote's keyboard. */
    fun type(text: String): Tv = apply {
        text.forEach { press(KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar().toString().replace("_", "MINUS"))) }
    }

    private fun send(event: KeyEvent) {
        dialogs().lastOrNull()?.dispatchKeyEvent(event) ?: activity.dispatchKeyEvent(event)
        idle(1)
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun windows(): List<View> = listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }

    private fun nodes(): List<SemanticsNode> = windows().flatMap { compose(it) }.flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
    }

    private fun compose(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { compose(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every text and content description on screen, the top window last. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** The texts inside the focused control. */
    fun focused(): List<String> = nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
        .flatMap { node -> generateSequence(listOf(node)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten() }
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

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
