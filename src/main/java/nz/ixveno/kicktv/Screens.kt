/*
 * Draws three remote-driven TV screens (channel search, one channel's page with its replays, and
 * settings) plus a key handler that types into the search. The screens keep little state of their
 * own: Browser holds the query, results, search status and what is being shown, and Library holds
 * the viewing preferences. The screens read these and call back into them to search, open a
 * channel, start watching or change a setting. Hardware typing through typeSearch and taps on the
 * on-screen keypad both build the whole new query and pass it to browser.search, so they share one
 * path. ChannelPage loads a channel's details first and its replays second, and a retry counter
 * reruns both loads.
 */
package nz.ixveno.kicktv

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException

/**
 * Returns true when the key was used, so the caller can stop handling it, and false for any key
 * outside the accepted set. Example: with query "xq", a key whose character is 'C' is lowercased
 * to 'c' and the search becomes "xqc".
 */
fun typeSearch(event: KeyEvent, browser: Browser): Boolean {
    // Delete drops the last character. On an empty query dropLast(1) gives "", and the key still
    // counts as handled.
    if (event.keyCode == KeyEvent.KEYCODE_DEL) {
        browser.search(browser.query.dropLast(1))
        return true
    }
    // Keys with no character, such as the arrows or OK, report unicodeChar 0. That character is
    // not in the set below, so those keys return false and stay free for focus navigation.
    val character = event.unicodeChar.toChar().lowercaseChar()
    // The accepted characters are lowercase letters, digits, underscore and hyphen. These match
    // the keypad's first 38 keys.
    if (character !in "abcdefghijklmnopqrstuvwxyz0123456789_-") return false
    browser.search(browser.query + character)
    return true
}

@Composable
fun Search(browser: Browser) {
    // This requester is attached to the keypad's first key ('a'). LaunchedEffect(Unit) runs once
    // on entry, so focus lands there when the screen opens, not on later recompositions.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = margin, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(34.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.width(290.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Label("Find a channel", 23, bold = true)
            Row(
                Modifier
                    .padding(vertical = 12.dp)
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(surface, tile)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Search, contentDescription = null, tint = lime, modifier = Modifier.size(20.dp))
                // Only the last 23 characters are shown, so the newest typing stays visible in the
                // fixed-width field. A blank query shows the placeholder in the muted colour
                // instead.
                val text = browser.query.takeLast(23)
                Label(
                    text = text.ifBlank { "Channel name" },
                    color = if (browser.query.isEmpty()) muted else snow,
                    size = 16,
                    modifier = Modifier.padding(start = 9.dp),
                )
            }
            // On-screen keypad; the last two keys delete one character and clear the query.
            val keys = "abcdefghijklmnopqrstuvwxyz0123456789_-⌫×"
            // The 40 keys split into five rows of eight, and the last row is "6789_-⌫×".
            // weight(1f) on every key gives each key in a row the same width.
            keys.chunked(8).forEachIndexed { row, characters ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    characters.forEachIndexed { column, character ->
                        val requester = if (row == 0 && column == 0) Modifier.focusRequester(focus) else Modifier
                        // Each key computes the full next query and hands it to browser.search,
                        // just as typeSearch does. '⌫' drops one character, '×' empties the query,
                        // and any other key appends itself.
                        Control(
                            onClick = {
                                browser.search(
                                    when (character) {
                                        '⌫' -> browser.query.dropLast(1)
                                        '×' -> ""
                                        else -> browser.query + character
                                    },
                                )
                            },
                            modifier = requester.weight(1f),
                        ) { focused ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(34.dp)
                                    .background(if (focused) lime else surface, RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Uppercase is for display only. The query gets the key's
                                // lowercase character, which keeps it in the same form typeSearch
                                // produces.
                                Label(character.toString().uppercase(), 16, if (focused) ink else snow, true)
                            }
                        }
                    }
                }
            }
            Label(
                text = "⌫  Delete      ×  Clear",
                color = muted,
                size = 13,
                modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            )
            // When channelSlug gives a value for the current query, an extra action opens that
            // channel directly, without waiting for search results.
            channelSlug(browser.query)?.let { exact ->
                Action("Open channel", Icons.Default.Person) {
                    browser.showChannel(Channel(exact))
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The column has three modes. A blank query shows popular live channels. One or two
            // characters show "On this TV" with a prompt. Three or more show search results.
            // Example: "xq" makes searchPrompt true, and the rows come from browser.results.
            val discovery = browser.query.isBlank()
            val searchPrompt = !discovery && browser.query.length < MIN_SEARCH_LENGTH
            Label(
                text = when {
                    discovery -> "Popular now"
                    searchPrompt -> "On this TV"
                    else -> "Channels"
                },
                size = 23,
                bold = true,
            )
            if (searchPrompt) {
                Label("Enter at least 3 characters to search all of Kick.", 14, muted)
            }
            val rows = when {
                // Discovery takes up to 12 live items, after visible() has applied the mature and
                // English preferences.
                discovery -> browser.live.items.visible(browser.library.showMature, browser.library.preferEnglish).take(12)
                else -> browser.results
            }
            when {
                browser.searching -> Busy()
                browser.searchError != null -> Message(
                    browser.searchError ?: "",
                    action = "Try again",
                    onAction = { browser.search(browser.query) },
                )
                searchPrompt && rows.isEmpty() -> Unit
                !discovery && rows.isEmpty() -> Message(
                    "No matching channels",
                    "Check the spelling or open the exact channel name.",
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by slug so cards keep their identity as the results change.
                    // Slugs must therefore be unique within rows, because lazy grids reject
                    // duplicate keys.
                    items(rows.size, key = { rows[it].slug }) { index ->
                        SearchItemContent(rows, browser)(this, index)
                    }
                }
            }
        }
    }
}

@Composable
fun ChannelPage(browser: Browser, initial: Channel) {
    val library = browser.library
    // These states are keyed by slug, so opening a different channel resets them to null and shows
    // the loading state again. retry is not keyed; it only acts as a trigger for the effect.
    var details by remember(initial.slug) { mutableStateOf<Channel?>(null) }
    var replays by remember(initial.slug) { mutableStateOf<List<Replay>?>(null) }
    var error by remember(initial.slug) { mutableStateOf<String?>(null) }
    var replayError by remember(initial.slug) { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    val player = remember { FocusRequester() }
    // The effect restarts when the slug changes or retry is incremented, and a restart cancels any
    // load still running.
    LaunchedEffect(initial.slug, retry) {
        error = null
        replayError = null
        val loaded = try {
            KickApi.channel(initial.slug).channel
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.friendlyMessage()
            // A failed channel load returns before replays are requested. The error branch is
            // checked first in the UI, so any earlier details stay hidden.
            return@LaunchedEffect
        }
        details = loaded
        // The fresh channel is stored in browser.updated under its slug, where other code holding
        // Browser can read the newer data.
        browser.updated[loaded.slug] = loaded
        try {
            replays = KickApi.replays(loaded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A replay failure is kept separate from a channel failure, so the header still shows
            // and only the replay row reports the error.
            replayError = e.friendlyMessage()
        }
    }
    Column(Modifier.fillMaxSize().padding(top = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.padding(horizontal = margin).height(39.dp), verticalAlignment = Alignment.CenterVertically) {
            Action("Back", Icons.AutoMirrored.Filled.KeyboardArrowLeft) { browser.showChannel(null) }
            Spacer(Modifier.weight(1f))
            Label("Channel", 15, muted)
        }
        val loaded = details
        when {
            // Retry from either error increments retry, which reloads both the details and the
            // replays.
            error != null -> Message(error ?: "", action = "Try again", onAction = { retry += 1 })
            loaded == null -> Busy()
            else -> {
                Hero(loaded, library, player, { browser.watching = Watch(loaded) })
                // Once details exist, focus moves to the requester passed to Hero. Keying the
                // effect by slug means this happens once per channel, not on every recomposition.
                LaunchedEffect(loaded.slug) { player.requestFocus() }
                Label(
                    text = "Recent broadcasts",
                    size = 21,
                    bold = true,
                    modifier = Modifier.padding(start = margin, top = 3.dp, bottom = 10.dp),
                )
                // Mature replays are dropped unless showMature is on. While replays is still null,
                // visibleReplays stays null, which shows Busy.
                val visibleReplays = replays?.filter { library.showMature || !it.mature }
                when {
                    replayError != null -> Message(
                        replayError ?: "",
                        action = "Retry",
                        onAction = { retry += 1 },
                    )
                    visibleReplays == null -> Busy()
                    visibleReplays.isEmpty() -> Label(
                        text = "No public replays available.",
                        color = muted,
                        size = 15,
                        modifier = Modifier.padding(start = margin),
                    )
                    else -> LazyRow(
                        contentPadding = PaddingValues(horizontal = margin),
                        horizontalArrangement = Arrangement.spacedBy(gutter),
                    ) {
                        // Each card is keyed by replay id and starts a Watch of this channel at
                        // that replay. The channel's favourite status is shown on every card.
                        items(visibleReplays.size, key = { visibleReplays[it].id }) { index ->
                            val replay = visibleReplays[index]
                            Card(
                                item = loaded,
                                replay = replay,
                                favourite = library.saved(loaded),
                                active = false,
                                onActivate = { browser.watching = Watch(loaded, replay) },
                                modifier = Modifier.width(260.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun Settings(library: Library) {
    // clearing swaps the history row for a confirmation, and cleared changes its label afterwards.
    // Both are remembered locally, so they reset when Settings leaves composition.
    var clearing by remember { mutableStateOf(false) }
    var cleared by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = margin, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(46.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .weight(1.3f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Label("Settings", 23, modifier = Modifier.padding(bottom = 5.dp), bold = true)
            // Each row shows the current value, and selecting it calls the matching Library method
            // to cycle or toggle that preference.
            Setting("Maximum video quality", library.quality.label, library::cycleQuality)
            Setting("English streams first", if (library.preferEnglish) "On" else "Off", library::toggleEnglish)
            Setting("Show mature streams", if (library.showMature) "On" else "Off", library::toggleMature)
            Setting("Remember watch history", if (library.rememberHistory) "On" else "Off", library::toggleHistory)
            if (clearing) {
                Label("Clear recent channels and all replay positions?", 14, maxLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Action("Cancel") { clearing = false }
                    Action("Clear history", Icons.Default.Delete) {
                        // After clearing, the confirmation closes and the single history row
                        // returns, now reading "Cleared".
                        library.clearHistory()
                        clearing = false
                        cleared = true
                    }
                }
            } else {
                Setting("Clear watch history", if (cleared) "Cleared" else "Review") { clearing = true }
            }
        }
        Column(Modifier.weight(1f).padding(top = 48.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Label("Using your remote", 19, bold = true)
            Label(
                "Select a live stream to watch. Hold OK on a stream to see its channel and replays.",
                14,
                muted,
                maxLines = 3,
            )
            Label(
                "Press OK to show playback controls. Use Left and Right on a replay to skip 15 seconds. Back closes the controls or leaves the player.",
                14,
                muted,
                maxLines = 5,
            )
            Label("Channel + and − switch live streams in the current list.", 14, muted, maxLines = 2)
            Label(
                "Favourites and history stay on this TV. The mature filter uses Kick’s labels.",
                14,
                muted,
                maxLines = 3,
            )
            Label("Kick TV 1.0.1  ·  Unofficial client", 13, lime, true)
        }
    }
}

/**
 * A single focusable settings row with the name on the left and the value on the right. When
 * focused it switches to a light background with dark text, so the selected row stands out on a
 * TV.
 */
@Composable
private fun Setting(name: String, value: String, onClick: () -> Unit) {
    Control(onClick) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(if (focused) snow else surface, tile)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(name, 15, if (focused) ink else snow, true)
            Label(value, 14, if (focused) ink else lime, true)
        }
    }
}

/** One broadcast on the channel page: its thumbnail with the length, title, channel and date. */
@Composable
fun Card(item: Channel, replay: Replay, favourite: Boolean, active: Boolean, onActivate: () -> Unit, modifier: Modifier = Modifier) =
    Control(onActivate, modifier) { focused ->
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(tile).background(surface)) {
                AsyncImage(replay.image, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Badge(formatTime(replay.duration))
                    if (favourite) Icon(Icons.Default.Favorite, "Favourite", Modifier.size(18.dp), lime)
                }
                if (focused || active) Box(Modifier.matchParentSize().border(3.dp, lime, tile))
            }
            Label(replay.title, 15, if (focused) lime else snow, true, modifier = Modifier.padding(top = 8.dp))
            Label("${item.name}  ·  ${replay.date}", 12, muted)
        }
    }
