package nz.ixveno.kicktv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_SEARCH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each job of the app, run through MainActivity against the Kick stand-in, the way a remote drives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val tv = Tv().launch()

    @Test
    fun launchOpensOnLiveWithTheHeader() {
        tv.until { shows("AmberFox") }
        assertTrue(tv.shows("Kick TV", "Live", "Categories", "Favourites", "History", "Search", "Settings"))
        assertEquals(listOf("Watch live"), tv.focused())
        tv.press(KEYCODE_SEARCH)
        assertTrue(tv.shows("Find a channel"))
        tv.press(KEYCODE_BACK)
        assertFalse(tv.shows("Find a channel"))
        tv.until { shows("AmberFox", "Watch live") }
        tv.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        tv.until { shows("Just Chatting") }
        tv.press(KEYCODE_BACK)
        tv.until { shows("AmberFox") }
    }
}
