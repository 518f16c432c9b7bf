/*
 * Drives the app end to end through Tv. Before each test the app launches and the test waits for
 * the first live page. Each test then presses remote keys and waits with until for the screen or
 * the Browser view model to reach a state. It checks the shown texts, the focused control or the
 * saved library. The helpers tab, reach and openAmberOtter find their way by reading tv.focused()
 * between presses, so they depend on the screens' focus order. A changed label or focus path
 * breaks them.
 */
package nz.ixveno.kicktv

import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
import android.view.KeyEvent.KEYCODE_CHANNEL_UP
import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_STOP
import android.view.KeyEvent.KEYCODE_MENU
import android.view.KeyEvent.KEYCODE_SEARCH
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Each job of the app, run through MainActivity against the Kick stand-in, the way a remote drives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * JUnit makes a new JobsTest for each test, so each test gets its own Tv. Its first launch
     * resets the process-wide view-model factory, so no test sees another's application or saved
     * data.
     */
    private val tv = Tv()

    /**
     * until uses its default of ten seconds here, so every test starts with both channels of the
     * first live page shown.
     */
    @Before
    fun launch() {
        tv.launch().until { shows("AmberFox", "AmberOtter") }
    }

    /**
     * Destroys the activity and drains the main looper, so the next test's launch does not meet
     * this one's player or media session.
     */
    @After
    fun close() = tv.close()

    /**
     * A getter, evaluated on each use: after tv.launch() the activity is a new one, and browser
     * then returns that activity's view model. The settings test checks this with again !==
     * library.
     */
    private val browser get() = ViewModelProvider(tv.activity)[Browser::class.java]
    private val ok = KEYCODE_DPAD_CENTER

    /** Moves focus up to the header, then along it to [tab], and opens it. */
    private fun tab(tab: Tab) {
        // The check runs before each of the eight turns, so once a tab label is the only focused
        // text the remaining turns press nothing.
        repeat(8) { if (tv.focused().singleOrNull() !in Tab.entries.map { it.label }) tv.press(KEYCODE_DPAD_UP) }
        // If no tab label is focused, at is -1 and the next line presses RIGHT ordinal + 1 times.
        val at = Tab.entries.indexOfFirst { it.label in tv.focused() }
        // Example: with at 1 and tab.ordinal 4, this presses RIGHT three times; with at 4 and
        // ordinal 1, LEFT three times.
        repeat(Math.abs(tab.ordinal - at)) { tv.press(if (tab.ordinal > at) KEYCODE_DPAD_RIGHT else KEYCODE_DPAD_LEFT) }
        tv.press(ok)
    }

    /** Presses [key] until the focused control reads [label]. */
    private fun reach(label: String, key: Int = KEYCODE_DPAD_DOWN) {
        // Each turn checks before pressing, so at most 40 presses are made and none after label is
        // reached.
        repeat(40) { if (label !in tv.focused()) tv.press(key) }
        // The message is the focused texts, so a failure shows where the focus stopped.
        assertTrue(tv.focused().toString(), label in tv.focused())
    }

    private fun openAmberOtter() {
        reach("AmberOtter")
        // Focus must land on Watch live alone, which is what later presses of OK and RIGHT in the
        // tests assume.
        tv.press(ok).until { shows("AmberOtter broadcast 1") && focused() == listOf("Watch live") }
    }

    @Test
    fun launchOpensOnLiveWithTheHeader() {
        assertTrue(tv.shows("Kick TV", "Live", "Categories", "Favourites", "History", "Search", "Settings"))
        assertEquals(listOf("Watch live"), tv.focused())
        tv.press(KEYCODE_SEARCH)
        assertTrue(tv.shows("Find a channel"))
        // Browse categories only appears on the live screen here, so it marks the return from
        // search and, below, from History.
        tv.press(KEYCODE_BACK).until { shows("AmberFox", "Browse categories") }
        tab(Tab.HISTORY)
        tv.until { shows("No recent channels") }
        tv.press(KEYCODE_BACK).until { shows("AmberFox", "Browse categories") }
    }

    @Test
    fun liveDirectoryLoadsMoreReloadsAndScrollsBack() {
        // English streams first, mature ones hidden: the Spanish CobaltFox comes after the English delta_wolf.
        val shown = browser.live.items.visible(false, true).map { it.name }
        // visible(false, true) hides mature channels and puts English ones first. Those are the
        // same arguments the player's channel keys are checked against in RulesTest.
        assertEquals(listOf("AmberFox", "AmberOtter", "BirchOtter", "delta_wolf"), shown.take(4))
        assertFalse("birch_wolf" in shown)
        assertEquals(31, browser.live.items.size)
        reach("Load more")
        tv.press(ok).until { browser.live.items.size == 43 }
        tv.until { !shows("Load more") }
        tv.press(KEYCODE_BACK)
        // BACK from deep in the list returns focus to the first control rather than leaving the
        // screen.
        assertEquals(listOf("Watch live"), tv.focused())
        // MENU reloads from page one; the size falling back to 31 shows the loaded pages were
        // dropped.
        tv.press(KEYCODE_MENU).until { !browser.live.loading }
        assertEquals(31, browser.live.items.size)
    }

    @Test
    fun categoriesListAndFilterTheDirectory() {
        reach("AmberOtter")
        // A long press of OK on a channel opens its category's live list, focused on that channel.
        tv.press(ok, held = true).until { shows("Live now", "Counter-Strike 2", "EmberOtter") && "AmberOtter" in focused() }
        tv.press(KEYCODE_BACK)
        tv.until { shows("Just Chatting", "Grand Theft Auto V", "IRL") }
        assertFalse(tv.shows("Slots & Casino"))
        tv.press(KEYCODE_DPAD_DOWN)
        assertTrue("Grand Theft Auto V" in tv.focused())
        tv.press(ok).until { shows("Live now", "IndigoFox") && "AmberFox" in focused() }
        assertTrue(browser.filtered!!.items.all { it.category == "Grand Theft Auto V" })
        // Sent straight to the activity, without tv.press's settling, so the next line can see the
        // reload before it finishes.
        tv.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_MENU))
        assertTrue(browser.filtered!!.loading)
        tv.until { !browser.filtered!!.loading && shows("IndigoFox") }
        // BACK leaves the filtered list for the categories list.
        tv.press(KEYCODE_BACK).until { shows("Just Chatting", "IRL") && !shows("Live now") }
    }

    @Test
    fun channelPageShowsDetailsBroadcastsAndErrors() {
        openAmberOtter()
        assertTrue(tv.shows("LIVE", "29.5K watching", "Counter-Strike 2", "Favourite", "Recent broadcasts", "1:30:25"))
        // The mature and the private broadcast stay hidden.
        assertFalse(tv.shows("AmberOtter broadcast 2") || tv.shows("AmberOtter broadcast 3"))
        tv.press(KEYCODE_BACK).until { !shows("Recent broadcasts") }
        // Tv.type sends the underscore as shift + minus.
        tv.press(KEYCODE_SEARCH).type("indigo_otter")
        reach("Open channel")
        tv.press(ok).until { shows("Offline", "22.2K followers", "No public replays available.") }
        // An offline channel offers replays only, with no Watch live control.
        assertFalse(tv.shows("Watch live"))
        tv.press(KEYCODE_BACK).type("x")
        reach("Open channel")
        // The error screen offers Try again instead of leaving the page.
        tv.press(ok).until { shows("Kick couldn’t find this channel or video.", "Try again") }
    }

    @Test
    fun watchLiveJoinsHistoryAndTakesRemoteKeys() {
        openAmberOtter()
        // Pressing OK on Watch live starts playback, and the channel lands in history at once.
        tv.press(ok).until { browser.library.history.map { it.slug } == listOf("amberotter") }
        // Up to 20 seconds for the controls to hide, leaving the top window with no texts.
        tv.until(20) { top().isEmpty() }
        tv.press(ok)
        assertTrue(tv.shows("Pause", "Go live", "Quality Auto", "Favourite", "Channel", "Exit"))
        // The visible order is AmberFox, AmberOtter, BirchOtter (as checked above). So CHUP from
        // amberotter goes to birch_otter, and two CHDOWN go back through amberotter to amberfox.
        tv.press(KEYCODE_CHANNEL_UP).until { browser.watching?.channel?.slug == "birch_otter" }
        tv.press(KEYCODE_CHANNEL_DOWN, KEYCODE_CHANNEL_DOWN).until { browser.watching?.channel?.slug == "amberfox" }
        tv.until(20) { shows("AmberFox") && !shows("Go live") }
        // The two seconds let the controls hide, so PLAY/PAUSE is taken by the player and not by a
        // focused button.
        tv.settle(2000).press(KEYCODE_MEDIA_PLAY_PAUSE).until { shows("Paused") }
        tv.press(ok).until { shows("Play", "Go live") }
        // The first BACK only hides the controls; the second stops playback and returns to the
        // channel page.
        tv.press(KEYCODE_BACK)
        assertFalse(tv.shows("Go live"))
        tv.press(KEYCODE_BACK).until { browser.watching == null && shows("Recent broadcasts") }
    }

    @Test
    fun replayStartsFromItsSavedPositionSkipsAndSavesIt() {
        // OK on the first focused control leads to a screen listing AmberFox's broadcasts.
        tv.press(ok).until { shows("AmberFox broadcast 1") }
        // The duration 5_425_000 ms matches the 1:30:25 that formatTime gives and that the player
        // shows.
        val replay = Replay("6513270e-269e-0d37-f2a7-4de452e6b438", "AmberFox broadcast 1", "2026-12-10", 5_425_000, false)
        // 600_000 ms is 10:00, so playback should open at an elapsed time reading 10:0x.
        browser.library.progress(replay, 600_000)
        tv.press(KEYCODE_DPAD_DOWN)
        assertTrue("AmberFox broadcast 1" in tv.focused())
        tv.press(ok).until(20) { top().isEmpty() }
        tv.press(ok).until { texts().any { it.startsWith("10:0") } }
        assertTrue(tv.shows("Pause", "1:30:25", "Restart", "+15s"))
        tv.press(KEYCODE_BACK).press(KEYCODE_MEDIA_FAST_FORWARD, KEYCODE_DPAD_RIGHT)
        // FF and RIGHT together move playback about thirty seconds, to 10:3x.
        tv.until { texts().any { it.startsWith("10:3") } }
        tv.settle(1500)
        // The saved position is 600_000 plus the skips plus the time played: 630_000 to 640_000.
        assertTrue(browser.library.resume(replay) in 630_000L..640_000L)
        tv.press(ok, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Restart"), tv.focused())
        tv.press(ok).until { texts().any { it.startsWith("00:0") } }
        tv.press(KEYCODE_MEDIA_STOP).until { browser.watching == null }
        // A stop near the start saves 0: resumePosition (RulesTest) gives 0 below 10_000 ms.
        assertEquals(0L, browser.library.resume(replay))
    }

    @Test
    fun favouritesAreSavedListedLiveAndKept() {
        tab(Tab.FAVOURITES)
        tv.until { shows("No favourites yet", "Find a channel") }
        tv.press(KEYCODE_BACK).until { shows("Browse categories") }
        openAmberOtter()
        // RIGHT moves from Watch live to Favourite; OK saves it and the label turns to Saved.
        tv.press(KEYCODE_DPAD_RIGHT, ok).until { shows("Saved") }
        // A relaunch keeps the saved favourite, which the list then shows with its category and
        // live state.
        tv.press(KEYCODE_BACK).launch()
        tab(Tab.FAVOURITES)
        tv.until { shows("AmberOtter", "Counter-Strike 2", "LIVE") }
        tv.press(KEYCODE_DPAD_DOWN, ok).until { shows("Recent broadcasts", "Saved") }
        tv.press(KEYCODE_DPAD_RIGHT, ok).until { shows("Favourite") }
        assertTrue(browser.library.favourites.isEmpty())
    }

    @Test
    fun historyListsWatchedChannelsAndItsEmptyStates() {
        tab(Tab.HISTORY)
        tv.until { shows("No recent channels", "Channels you watch will appear here.") }
        // The library is changed directly; the History screen redraws from it without any key.
        browser.library.toggleHistory()
        tv.until { shows("Watch history is off. You can turn it on in Settings.") }
        browser.library.toggleHistory()
        tv.press(KEYCODE_BACK)
        openAmberOtter()
        tv.press(ok).until { browser.library.history.isNotEmpty() }
        // STOP ends playback and BACK leaves the channel page before the History tab is opened
        // again.
        tv.press(KEYCODE_MEDIA_STOP).press(KEYCODE_BACK).until { !shows("Recent broadcasts") }
        tab(Tab.HISTORY)
        tv.until { shows("Recently watched", "AmberOtter") }
        tv.press(KEYCODE_DPAD_DOWN)
        assertTrue("AmberOtter" in tv.focused())
    }

    @Test
    fun searchTypesAndFindsInItsThreeModes() {
        tv.press(KEYCODE_SEARCH).until { shows("Popular now", "AmberFox") }
        assertEquals(listOf("A"), tv.focused())
        // OK types the focused A, and the m key adds a second letter.
        tv.press(ok).type("m")
        // With two letters only channels known on this TV are searched.
        tv.until { shows("On this TV", "Enter at least 3 characters to search all of Kick.", "AmberFox", "AmberOtter") }
        // The third letter starts a search of all of Kick, which replaces the local section.
        tv.type("b").until { shows("Channels", "AmberFox", "AmberOtter") && !shows("On this TV") }
        assertEquals("amb", browser.query)
        // Deleting all three letters brings back the popular list.
        tv.press(KEYCODE_DEL, KEYCODE_DEL, KEYCODE_DEL).until { shows("Popular now") }
        tv.type("zz-9").until { shows("No matching channels") }
        tv.press(KEYCODE_DEL, KEYCODE_DEL, KEYCODE_DEL, KEYCODE_DEL).type("birch_otter")
        reach("Open channel")
        tv.press(ok).until { shows("BirchOtter broadcast 1") }
    }

    @Test
    fun settingsChangeAndSurviveARestart() {
        tab(Tab.SETTINGS)
        tv.until { shows("Maximum video quality", "Auto") }
        tv.press(KEYCODE_DPAD_DOWN)
        assertTrue("Maximum video quality" in tv.focused())
        // Each OK changes the focused setting and DOWN moves to the next. One OK moves quality
        // from Auto to FULL, shown as 1080p; the last OK asks for the clear-history confirmation.
        tv.press(ok, KEYCODE_DPAD_DOWN, ok, KEYCODE_DPAD_DOWN, ok, KEYCODE_DPAD_DOWN, ok, KEYCODE_DPAD_DOWN, ok)
        tv.until { shows("1080p", "Clear recent channels and all replay positions?") }
        reach("Clear history")
        tv.press(ok).until { shows("Cleared") }
        val library = browser.library
        assertTrue(library.quality == Quality.FULL && !library.preferEnglish && library.showMature && !library.rememberHistory)
        tv.launch()
        val again = browser.library
        // A relaunch builds a new Library, so the equal values below come from saved data and not
        // from memory.
        assertTrue(again !== library)
        assertTrue(again.quality == Quality.FULL && !again.preferEnglish && again.showMature && !again.rememberHistory)
    }
}
