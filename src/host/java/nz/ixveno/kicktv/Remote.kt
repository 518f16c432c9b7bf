/*
 * The start command's host: launches MainActivity under Robolectric against the Kick stand-in, sends the keys
 * given in -Dkeys, in order, and saves a screenshot after the launch and after each key, printing each path.
 * Keys: UP DOWN LEFT RIGHT OK HOLD (a long press of OK) BACK MENU SEARCH CHUP CHDOWN PLAY (Play/Pause) STOP
 * REW FF DEL WAIT (two seconds) RESTART (the app starts again, keeping its saved data); any other word is
 * typed, letter by letter.
 */
package nz.ixveno.kicktv

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Remote {
    private val codes = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN, "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
        "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT, "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
        "MENU" to KeyEvent.KEYCODE_MENU, "SEARCH" to KeyEvent.KEYCODE_SEARCH, "CHUP" to KeyEvent.KEYCODE_CHANNEL_UP,
        "CHDOWN" to KeyEvent.KEYCODE_CHANNEL_DOWN, "PLAY" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        "STOP" to KeyEvent.KEYCODE_MEDIA_STOP, "REW" to KeyEvent.KEYCODE_MEDIA_REWIND,
        "FF" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "DEL" to KeyEvent.KEYCODE_DEL,
    )

    @Test
    fun run() {
        val out = File(System.getProperty("screens", "target/screens")).apply { deleteRecursively(); mkdirs() }
        val tv = Tv().launch().settle(1500)
        fun shot(step: Int, key: String) = println("screenshot: " + tv.screenshot(File(out, "%02d-%s.png".format(step, key.lowercase()))).path)
        shot(0, "launch")
        System.getProperty("keys", "").split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.forEachIndexed { index, key ->
            when (val word = key.uppercase()) {
                "HOLD" -> tv.press(KeyEvent.KEYCODE_DPAD_CENTER, held = true)
                "WAIT" -> tv.settle(2000)
                "RESTART" -> tv.launch().settle(1500)
                in codes -> tv.press(codes.getValue(word))
                else -> tv.type(key)
            }
            shot(index + 1, key)
        }
    }
}
