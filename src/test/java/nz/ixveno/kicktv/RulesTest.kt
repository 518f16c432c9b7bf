package nz.ixveno.kicktv

import android.os.Looper
import android.view.KeyEvent
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: parsing, paging, the saved library, resolving streams and searching. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A well-formed lower-case UUID; changing its last character to X is enough for a replay to be
     * dropped.
     */
    private val uuid = "0123abcd-0123-4567-89ab-0123456789ab"

    /**
     * Runs a suspend call to completion. It returns the friendly message of its failure, or null
     * when it succeeds.
     */
    private fun message(block: suspend () -> Unit): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.let { (it as Exception).friendlyMessage() }

    @Test
    fun kickDataKeepsOnlyUsableChannelsCategoriesAndReplays() {
        val live = KickData.live(
            """{"data":[
            {"is_live":true,"viewer_count":5,"language":"English","session_title":"a\nb","categories":[{"name":"Slots","is_mature":true}],
             "channel":{"id":7,"slug":"Alpha","user":{"username":"Alpha","profilepic":"https://i/a.png"}}},
            {"is_live":true,"channel":{"id":8,"slug":"alpha"}},
            {"is_live":false,"channel":{"id":9,"slug":"gone"}},
            {"channel":{"id":10,"slug":"banned","is_banned":true}},
            {"channel":{"slug":"not a slug"}}, 3]}""",
        )
        // Slugs are lower-cased, so the second entry repeats alpha and is dropped, keeping the
        // first. The offline, banned and bad-slug entries and the bare 3 add nothing.
        assertEquals(listOf("alpha"), live.map { it.slug })
        with(live.single()) {
            assertTrue(this.live && mature && verified.not())
            // The newline in the title becomes a space, and category comes from the first
            // category. The thumbnail is built from channel id 7 at height 720.
            assertEquals(listOf("a b", "Slots", "https://i/a.png", "https://web.kick.com/api/v1/channels/7/thumbnail.jpeg?height=720"), listOf(title, category, avatar, thumbnail))
        }
        val offline = KickData.search(
            """{"channels":[{"slug":"off","isLive":false,"livestream":null,"followers_count":12,
            "offline_banner_image":{"src":"http://plain"},"banner_image":{"url":"https://b/x.png"}}]}""",
        ).single()
        // The http offline banner is passed over for the https banner_image, and a channel with no
        // livestream reports -1 viewers.
        assertEquals(listOf(false, 12, "https://b/x.png", -1), listOf(offline.live, offline.followers, offline.thumbnail, offline.viewers))
        val categories = KickData.categories(
            """{"data":[{"slug":"","name":"none"},{"slug":"irl","name":"IRL","viewers":4,"is_mature":true,"banner":{"url":"https://c/irl.png"}}]}""",
        )
        // A category with an empty slug is dropped.
        assertEquals(listOf(Category("irl", "IRL", "https://c/irl.png", 4, true)), categories)
        val replays = KickData.replays(
            """{"data":[{"id":"$uuid","duration":3600,"status":"public","start_time":"2026-12-01T10:00:00Z"},
            {"id":"$uuid","duration":5,"status":"public","title":"again"},
            {"id":"0123abcd-0123-4567-89ab-0123456789aX","duration":60,"status":"public"},
            {"id":"1123abcd-0123-4567-89ab-0123456789ab","duration":60,"status":"private"},
            {"id":"2123abcd-0123-4567-89ab-0123456789ab","duration":0,"status":"public"},
            {"id":"3123abcd-0123-4567-89ab-0123456789ab","duration":60,"status":"public","is_live":true}]}""",
        )
        // Only the first replay survives: the repeated id, the malformed id, the private, the
        // zero-length and the live ones are dropped. A missing title reads Past broadcast, the
        // date is cut from start_time, and 3600 seconds become 3_600_000 ms.
        assertEquals(listOf(Replay(uuid, "Past broadcast", "2026-12-01", 3_600_000, false)), replays)
        // A body without data fails with JSONException instead of an empty list.
        assertThrows(JSONException::class.java) { KickData.live("{}") }
    }

    @Test
    fun streamUrlsMustBePlayableHlsOnKicksHosts() {
        assertEquals("https://x.live-video.net/a/b.m3u8?t=1", KickData.playbackUrl("https://x.live-video.net/a/b.m3u8?t=1"))
        assertEquals("https://media.kick.com/v.m3u8", KickData.playbackUrl("https://media.kick.com/v.m3u8"))
        listOf("http://x.live-video.net/a.m3u8", "https://x.example.com/a.m3u8", "https://kick.com.evil.net/a.m3u8",
            "https://x.live-video.net/a.mp4", "", "not a url").forEach {
            // Plain http, other hosts, a host that only begins with kick.com, a non-HLS path, the
            // empty string and a non-URL are all refused with KickError.
            assertThrows(it, KickError::class.java) { KickData.playbackUrl(it) }
        }
        val page = """<meta property="og:video" content="https://media.kick.com/vod/1/p.m3u8?a=1&amp;b=2">"""
        // The og:video content is taken and its &amp; unescaped.
        assertEquals("https://media.kick.com/vod/1/p.m3u8?a=1&b=2", KickData.replayUrl(page))
        assertEquals("This replay is no longer available on Kick.", runCatching { KickData.replayUrl("<html/>") }.exceptionOrNull()?.message)
    }

    @Test
    fun slugsAndMessages() {
        // Spaces are trimmed, the text is lower-cased, and an @ or a kick.com address is reduced
        // to its slug.
        assertEquals(listOf("foo_1", "foo", "foo", "a-b"), listOf(" Foo_1 ", "@foo", "https://www.kick.com/foo/", "kick.com/A-B").map(::channelSlug))
        // Empty, spaced, non-ASCII or 65-character text gives null, as does an address with a
        // second path part.
        listOf("", "two words", "é", "x".repeat(65), "https://kick.com/a/b").forEach { assertNull(it, channelSlug(it)) }
        assertEquals("Mine", KickError("Mine").friendlyMessage())
        assertEquals("Couldn’t connect to Kick. Check your internet connection and try again.", IOException("x").friendlyMessage())
        assertEquals("Couldn’t read Kick’s response. Try again later.", JSONException("x").friendlyMessage())
    }

    @Test
    fun listRulesForTheDirectoryThePlayerAndHistory() {
        val es = Channel("es", language = "Spanish")
        val en = Channel("en", language = "English (UK)")
        val adult = Channel("adult", mature = true, language = "English")
        val all = listOf(es, adult, en)
        // The first argument shows mature channels and the second puts English first; English (UK)
        // counts as English.
        assertEquals(listOf(en, es), all.visible(false, true))
        assertEquals(listOf(es, adult, en), all.visible(true, false))
        assertEquals(listOf(adult, en, es), all.visible(true, true))
        // adjacent wraps: before es (the first) comes en (the last). An unknown slug gives null,
        // and so does a one-item list.
        assertEquals(listOf(en, en, adult, null, null), listOf(all.adjacent("adult", 1), all.adjacent("es", -1), all.adjacent("es", 1), all.adjacent("none", 1), listOf(es).adjacent("es", 1)))
        val recent = (1..30).map { Channel("c$it") }.withRecent(Channel("c5"))
        // withRecent moves c5 to the front without repeating it, and the list stays at 30.
        assertEquals(listOf("c5", "c1", "c2"), recent.take(3).map { it.slug })
        assertEquals(30, recent.size)
        // With a length of 100_000, positions under 10_000 or from 80_000 (80%) give 0; the rest
        // resume where they were.
        assertEquals(listOf(0L, 10_000L, 79_999L, 0L), listOf(9_999L, 10_000L, 79_999L, 80_000L).map { resumePosition(it, 100_000) })
        assertEquals(listOf("999", "1.0K", "120.3K", "2.5M"), listOf(999, 1000, 120_300, 2_500_000).map(::formatCount))
        // Negative times read 00:00, 271_999 ms truncates to 04:31, and a time with hours has no
        // leading zero.
        assertEquals(listOf("00:00", "04:31", "1:30:25"), listOf(-5L, 271_999L, 5_425_000L).map(::formatTime))
        // Quality cycles, so LOW's next is AUTO.
        assertEquals(Quality.AUTO, Quality.LOW.next())
    }

    @Test
    fun pagesAppendDropRepeatsResetAndKeepTheirPageOnFailure() {
        var fail = false
        val asked = mutableListOf<Int>()
        // The { it } key makes each string its own identity, which is how the repeated a30 is
        // recognised.
        val pages = Pages(CoroutineScope(Dispatchers.Main), { it }) { page ->
            asked += page
            if (fail) throw IOException("down")
            // Page 1 is full at 30 items; every later page repeats a30 and adds b1.
            if (page == 1) (1..30).map { "a$it" } else listOf("a30", "b1")
        }
        // The load runs on the main dispatcher, so the looper is idled to let it finish.
        fun load(reset: Boolean = false) = pages.load(reset).also { shadowOf(Looper.getMainLooper()).idle() }
        load()
        assertEquals(30, pages.items.size)
        // A full page of 30 leaves more true.
        assertTrue(pages.more && !pages.loading)
        fail = true
        load()
        assertEquals("Couldn’t connect to Kick. Check your internet connection and try again.", pages.error)
        fail = false
        load()
        // The failed page 2 is asked for again, so a failure does not advance the page.
        assertEquals(listOf(1, 2, 2), asked)
        // a30 is not added twice, leaving 31 items, and the short second page ends paging.
        assertEquals(listOf("a29", "a30", "b1"), pages.items.takeLast(3))
        assertFalse(pages.more)
        load()
        // With more false, load asks for nothing.
        assertEquals(3, asked.size)
        load(true)
        // A reset reloads page 1 and clears the error and the loading flag.
        assertEquals(listOf(30, 1, null, false), listOf(pages.items.size, asked.last(), pages.error, pages.loading))
    }

    @Test
    fun libraryKeepsItsDataForTheNextStart() {
        val context = RuntimeEnvironment.getApplication()
        val replay = Replay(uuid, "r", "", 100_000, false)
        with(Library(context)) {
            toggleFavourite(Channel("one", "One"))
            toggleFavourite(Channel("two", avatar = "https://a/two.png"))
            // Toggling one again removes it though it has no name now, so favourites are matched
            // by slug.
            toggleFavourite(Channel("one"))
            watched(Channel("seen"))
            progress(replay, 50_000)
            // Two quality cycles from the default give HD; English preference is turned off and
            // mature shown.
            cycleQuality(); cycleQuality(); toggleEnglish(); toggleMature()
        }
        with(Library(context)) {
            assertEquals(listOf(Channel("two", avatar = "https://a/two.png")), favourites)
            assertTrue(saved(Channel("two", "Other name")))
            assertEquals(listOf("seen"), history.map { it.slug })
            assertEquals(50_000L, resume(replay))
            assertEquals(listOf(Quality.HD, false, true), listOf(quality, preferEnglish, showMature))
            toggleHistory()
            // With history off, resume gives 0, and the watched and progress calls below record
            // nothing.
            assertEquals(0L, resume(replay))
            watched(Channel("hidden")); progress(replay, 70_000)
            toggleHistory()
            // Turning history back on restores what was saved before it was off.
            assertEquals(listOf(listOf("seen"), 50_000L), listOf(history.map { it.slug }, resume(replay)))
            progress(replay, 95_000)
            // 95_000 of 100_000 is past 80%, so no resume position is kept.
            assertEquals(0L, resume(replay))
            progress(replay, 60_000)
            // Clearing removes history and replay positions but keeps favourites, as the next
            // Library shows.
            clearHistory()
        }
        with(Library(context)) {
            assertEquals(listOf(emptyList<Channel>(), 0L), listOf(history, resume(replay)))
            assertEquals(1, favourites.size)
        }
        context.getSharedPreferences("library", 0).edit().putString("quality", "8K").putString("history", "[{\"slug\":\"Bad slug\"},1]").commit()
        // Saved values that cannot be read fall back: an unknown quality to AUTO, and a history
        // with a bad slug and a number to empty.
        assertEquals(listOf(Quality.AUTO, emptyList<Channel>()), with(Library(context)) { listOf(quality, history) })
    }

    @Test
    fun resolveChecksTheStreamBeforeItPlays() = runBlocking {
        val live = KickApi.resolve(Watch(Channel("amberotter")), false)
        assertEquals(listOf("AmberOtter", "https://media.kick.com/hls/amberotter/live.m3u8"), listOf(live.channel.name, live.url))
        assertEquals("This channel is offline. Check its recent broadcasts.", message { KickApi.resolve(Watch(Channel("indigo_otter")), true) })
        assertEquals("Mature streams are hidden in Settings.", message { KickApi.resolve(Watch(Channel("birchwolf")), false) })
        assertTrue(KickApi.resolve(Watch(Channel("birchwolf")), true).url.endsWith(".m3u8"))
        assertEquals("This channel is unavailable.", message { KickApi.resolve(Watch(Channel("garnetfox")), true) })
        assertEquals("Kick couldn’t find this channel or video.", message { KickApi.resolve(Watch(Channel("nobody")), true) })
        assertEquals("Couldn’t read Kick’s response. Try again later.", message { KickApi.channel("AmberOtter") })
        // A hidden mature replay is refused before any request: this one would not be found.
        assertEquals("Mature streams are hidden in Settings.", message { KickApi.resolve(Watch(Channel("nobody"), Replay(uuid, "", "", 1, true)), false) })
        val replay = KickApi.replays(KickApi.channel("amberfox").channel).first()
        assertTrue(KickApi.resolve(Watch(Channel("amberfox"), replay), false).url.startsWith("https://media.kick.com/vod/${replay.id}/playlist.m3u8?channel=amberfox&start"))
        // A channel without an id gives no replays and no error.
        assertEquals(emptyList<Replay>(), KickApi.replays(Channel("no-id")))
    }

    @Test
    fun findChannelsSearchesLocallyThenTheDirectoryThenTheExactSlug() = runBlocking {
        val known = listOf(Channel("abc"), Channel("xyz", "Abby"), Channel("other"))
        val down: suspend (String) -> List<Channel> = { throw IOException("down") }
        val none: suspend (String) -> Channel = { throw KickError("none") }
        // Under three letters only the known channels are searched, by slug or by name regardless
        // of case; the directory is never asked.
        assertEquals(listOf("abc", "xyz"), findChannels("ab", known, { error("not asked") }).map { it.slug })
        // From three letters the directory's answer replaces the local matches.
        assertEquals(listOf("found"), findChannels("abb", known, { listOf(Channel("found")) }).map { it.slug })
        // With the directory down, the exact slug lookup comes first and the local matches follow.
        assertEquals(listOf("abby", "xyz"), findChannels("Abby", known, down, { Channel(it) }).map { it.slug })
        // When the exact lookup fails too, the local matches stand alone.
        assertEquals(listOf("xyz"), findChannels("abby", known, down, none).map { it.slug })
        // A known channel whose slug equals the query is not looked up again.
        assertEquals(listOf("other"), findChannels("other", known, down, { error("not asked") }).map { it.slug })
        // With no local match and both lookups failing, the directory's error is thrown.
        assertEquals("down", runCatching { findChannels("nothing", known, down, none) }.exceptionOrNull()?.message)
        // The exact match comes first, and repeated slugs are dropped.
        assertEquals(listOf("abc", "abcd"), findChannels("abc", emptyList(), { listOf(Channel("abcd"), Channel("abc"), Channel("abc")) }).map { it.slug })
    }

    @Test
    fun typingAndSearchingInTheBrowser() {
        val browser = Browser(RuntimeEnvironment.getApplication())
        fun key(code: Int, meta: Int = 0) = typeSearch(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta), browser)
        assertEquals(
            listOf(true, true, true, true, false, false),
            listOf(key(KeyEvent.KEYCODE_A), key(KeyEvent.KEYCODE_7), key(KeyEvent.KEYCODE_MINUS, KeyEvent.META_SHIFT_ON), key(KeyEvent.KEYCODE_MINUS),
                key(KeyEvent.KEYCODE_DPAD_LEFT), key(KeyEvent.KEYCODE_SPACE)),
        )
        assertEquals("a7_-", browser.query)
        // Each DEL removes the last character: a7_- becomes a.
        assertTrue(key(KeyEvent.KEYCODE_DEL) && key(KeyEvent.KEYCODE_DEL) && key(KeyEvent.KEYCODE_DEL))
        assertEquals("a", browser.query)
        // Polls up to 100 times, letting 50 ms of both real and looper time pass each turn, so
        // network answers arrive.
        fun settle(done: () -> Boolean) {
            repeat(100) { if (!done()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
        }
        settle { browser.live.items.isNotEmpty() }
        browser.search("amb")
        assertTrue(browser.searching)
        settle { !browser.searching }
        assertEquals(listOf("amberfox", "amberotter"), browser.results.map { it.slug })
        // A newer query replaces the three-letter search. Two letters start no network search and
        // give the local matches.
        browser.search("amberotter")
        browser.search("am")
        assertFalse(browser.searching)
        settle { browser.results.isNotEmpty() }
        assertEquals(listOf("amberfox", "amberotter"), browser.results.map { it.slug })
        browser.watching = Watch(browser.live.items.first())
        // From the first channel, -1 wraps to the last visible one.
        browser.changeChannel(-1)
        assertEquals(browser.live.items.visible(false, true).last(), browser.watching?.channel)
        val replay = Watch(browser.live.items.first(), Replay(uuid, "", "", 1, false))
        browser.watching = replay
        browser.changeChannel(1)
        // During a replay the channel keys leave what is watched unchanged.
        assertEquals(replay, browser.watching)
    }
}
