/*
 * Android entry activity whose whole screen is the App composable wrapped in AppTheme.
 */
package nz.ixveno.kicktv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                App()
            }
        }
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) =
    MaterialTheme(colors = darkColors(primary = lime, background = ink, surface = surface), content = content)

/** The browsing state lives in the Browser view model, which the activity keeps across configuration changes. */
@Composable
fun App() = KickTV(viewModel())

/*
 * Builds the top-level TV screen: a header row of tabs, the content for the selected tab, and
 * full-screen overlays for a channel page and the player. Everything is driven by the Browser
 * passed to KickTV. Tab, category filter, open channel and current stream are read from it on each
 * recomposition, so callbacks only change Browser and the screen follows. A preview key handler on
 * the root column catches Menu, Search and typed characters before focused children see them. One
 * FocusRequester per tab plus a shared first-channel requester carry focus between the header and
 * the grids, whose lists end in EndOfList for loading, error, load-more and empty states.
 */

/**
 * Shows content in a dialog that covers the whole window with the ink background. Outside clicks
 * do not dismiss it, and usePlatformDefaultWidth is off so it spans the full width. Only a dismiss
 * request, such as back, reaches onBack.
 */
@Composable
fun Fullscreen(onBack: () -> Unit, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) { Box(Modifier.fillMaxSize().background(ink)) { content() } }
}

@Composable
internal fun KickTV(browser: Browser) {
    // One FocusRequester per tab, remembered so the same instances survive recomposition; the
    // header attaches them and the back handler uses them to refocus a tab.
    val tabFocus = remember { Tab.entries.associateWith { FocusRequester() } }
    val firstChannel = remember { FocusRequester() }
    val tab = browser.tab
    val filteredCategory = browser.category
    // Stays true until the first key press, a header selection or the one-time move to the first
    // channel, so a late-arriving live list cannot take focus once the user has started
    // navigating.
    var onLaunch by remember { mutableStateOf(true) }

    // Runs once on first composition and focuses the header control of whichever tab is active
    // then.
    LaunchedEffect(Unit) { tabFocus.getValue(tab).requestFocus() }

    // Restarts whenever loading flips or the tab changes. It acts only during the launch phase, on
    // LIVE, after loading ends, and when at least one channel passes the mature filter (the
    // language preference is not applied here).
    LaunchedEffect(browser.live.loading, tab) {
        if (onLaunch && !browser.live.loading && tab == Tab.LIVE &&
            browser.live.items.visible(browser.library.showMature, false).isNotEmpty()
        ) {
            onLaunch = false
            // Skipped while a channel page or the player is open, since focus would land behind
            // the dialog.
            if (browser.watching == null && browser.detail == null) firstChannel.requestFocus()
        }
    }
    // Intercepts back only off LIVE or inside a category filter, so plain LIVE leaves back to
    // other handlers. From a filtered category it returns to BROWSE; from any other tab it goes to
    // LIVE.
    BackHandler(enabled = tab != Tab.LIVE || filteredCategory != null) {
        val next = if (filteredCategory != null) Tab.BROWSE else Tab.LIVE
        // Focus moves to the new tab's header control so it does not stay on an item that is about
        // to leave the composition.
        browser.select(next); tabFocus.getValue(next).requestFocus()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(ink).onPreviewKeyEvent {
            // The returned value consumes the key when true, hiding it from focused children.
            var handled = false
            // Only key-down events act. On the SEARCH tab, keys other than Menu and Search go to
            // typeSearch and are consumed only when it reports true.
            if (it.type == KeyEventType.KeyDown) {
                onLaunch = false
                // Menu refreshes the current list, Search opens the search tab
                when (it.nativeKeyEvent.keyCode) {
                    // On tabs other than LIVE and BROWSE with no filter, handled is reset to false
                    // so Menu passes through.
                    KeyEvent.KEYCODE_MENU -> {
                        handled = true
                        // Inside a category filter Menu reloads the filtered list whatever the
                        // tab. If filtered is null nothing reloads, but the key is still consumed.
                        if (filteredCategory != null) browser.filtered?.load(true)
                        else when (tab) { Tab.LIVE -> browser.live.load(true); Tab.BROWSE -> browser.categories.load(true); else -> handled = false }
                    }
                    KeyEvent.KEYCODE_SEARCH -> { handled = true; browser.select(Tab.SEARCH) }
                    else -> if (tab == Tab.SEARCH && typeSearch(it.nativeKeyEvent, browser)) handled = true
                }
            }
            handled
        }
    ) {
        // Choosing a tab in the header also ends the launch phase.
        Header(tab, tabFocus) { onLaunch = false; browser.select(it) }
        when (tab) {
            Tab.LIVE -> LiveDirectory(browser, browser.live, firstChannel)
            // BROWSE shows the filtered category's directory when one exists, otherwise the
            // category grid; the same firstChannel requester is reused.
            Tab.BROWSE -> browser.filtered?.let { LiveDirectory(browser, it, firstChannel, filteredCategory) } ?: Categories(browser)
            Tab.FAVOURITES -> SavedChannels(browser, true)
            Tab.HISTORY -> SavedChannels(browser, false)
            Tab.SEARCH -> Search(browser)
            Tab.SETTINGS -> Settings(browser.library)
        }
    }

    // Overlays are composed after the column so they sit above it. The player is composed last, so
    // it covers the channel page when both are set.
    browser.detail?.let { channel ->
        Fullscreen({ browser.showChannel(null) }) { ChannelPage(browser, channel) }
    }
    // key(watch) discards the player's remembered state when the watched stream changes instead of
    // carrying it over.
    browser.watching?.let { watch ->
        key(watch) {
            PlayerWindow(
                watch, browser.library, { browser.watching = null },
                { browser.showChannel(it) }) { browser.changeChannel(it) }
        }
    }
}

@Composable
private fun Header(active: Tab, focus: Map<Tab, FocusRequester>, onSelect: (Tab) -> Unit) {
    // The clock refreshes every 15 seconds, so the shown minute can lag by up to that much. The
    // loop stops when the header leaves the composition.
    var clock by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        while (true) { clock = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date()); delay(15_000) }
    }
    Row(Modifier.fillMaxWidth().height(66.dp).padding(horizontal = margin), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.mark), null, Modifier.size(30.dp))
        Label("Kick TV", 22, modifier = Modifier.padding(start = 6.dp, end = 33.dp), bold = true)
        // A weighted spacer and the clock are inserted just before whichever entry is SETTINGS,
        // pushing it and any later tabs to the right edge.
        Tab.entries.forEach { tab ->
            if (tab == Tab.SETTINGS) { Spacer(Modifier.weight(1f)); Label(clock, 14, muted, modifier = Modifier.padding(end = 12.dp)) }
            Control({ onSelect(tab) }, Modifier.focusRequester(focus.getValue(tab))) { focused ->
                val color = if (focused) ink else if (tab == active) lime else muted
                Row(
                    Modifier.height(34.dp).background(if (focused) snow else ink, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (tab == Tab.SEARCH) Icon(Icons.Default.Search, null, Modifier.padding(end = 5.dp).size(17.dp), tint = color)
                    // Settings shows only an icon, so it carries a content description; the other
                    // tabs show their label, with Search adding an icon.
                    if (tab == Tab.SETTINGS) Icon(Icons.Default.Settings, "Settings", Modifier.size(20.dp), tint = color)
                    if (tab != Tab.SETTINGS) Label(tab.label, 15, color, true)
                }
            }
        }
    }
}

@Composable
internal fun SectionTitle(title: String, pages: Pages<*>? = null) {
    Row(
        Modifier.fillMaxWidth().height(46.dp).padding(horizontal = margin),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Label(title, 22, modifier = Modifier.weight(1f), bold = true)
        // The refresh control appears only when pages is given and calls load(true); its text
        // reads Refreshing while pages.loading is true.
        if (pages != null) Control({ pages.load(true) }) { focused ->
            Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                val color = if (focused) lime else muted
                Icon(Icons.Default.Refresh, null, Modifier.size(15.dp), tint = color)
                Label(if (pages.loading) "Refreshing" else "Refresh", 12, color, modifier = Modifier.padding(start = 5.dp))
            }
        }
    }
}

internal fun LazyGridScope.wide(content: @Composable () -> Unit) {
    // Adds one grid item spanning the full row, used for headers and the end-of-list footer.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

@Composable
internal fun EndOfList(pages: Pages<*>) {
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // Order sets priority: loading hides any error, an error hides load-more, and the empty
        // message shows only when nothing is loading, there is no error and no further page. If
        // none apply, the box is left empty.
        when {
            pages.loading -> Busy()
            pages.error != null -> Message(pages.error ?: "", "", "Try again") { pages.load(true) }
            pages.more -> Action("Load more", Icons.Default.KeyboardArrowDown, Modifier, false) { pages.load() }
            pages.items.isEmpty() -> Message("Nothing live here right now", "", "Refresh") { pages.load(true) }
        }
    }
}

@Composable
private fun LiveDirectory(
    browser: Browser, pages: Pages<Channel>, requester: FocusRequester, category: Category? = null
) {
    val library = browser.library
    // The filtered list is recomputed only when the items or either setting changes.
    val items = remember(pages.items, library.showMature, library.preferEnglish) {
        pages.items.visible(library.showMature, library.preferEnglish)
    }
    val spotlight = items.firstOrNull()
    // Without a category, the first visible channel becomes the spotlight and the grid gets the
    // rest; for example 7 visible channels give a spotlight plus 6 tiles, one full row. With a
    // category, every channel is a tile and a hero row sits on top.
    val tiles = if (category != null) items else items.drop(1)
    val grid = rememberLazyGridState()
    // Reset for each new pages list. It starts true only in category view, where the first tile
    // holds the requester; the unfiltered list is focused by KickTV's launch effect.
    var firstFocus by remember(pages) { mutableStateOf(category != null) }
    // Keyed on emptiness, so it fires when the first tiles appear and then focuses once.
    LaunchedEffect(tiles.isNotEmpty()) {
        if (firstFocus && tiles.isNotEmpty()) { firstFocus = false; requester.requestFocus() }
    }
    // derivedStateOf recomposes only when the first visible index crosses zero, not on every
    // scroll step.
    val scrolling by remember { derivedStateOf { grid.firstVisibleItemIndex > 0 } }
    val scope = rememberCoroutineScope()
    // Composed after KickTV's handler, so while the grid is scrolled, back scrolls to the top and
    // refocuses through requester instead of changing tabs.
    BackHandler(enabled = scrolling && items.isNotEmpty()) { scope.launch { liveDirectoryFocus(grid, requester) } }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // One column is (maxWidth − 2 margins − 5 gutters) / 6, scaled by 9/16 for a 16:9 image,
        // plus 88.dp and a gutter. If 960.dp remained after margins and gutters, a column would be
        // 160.dp, its image 90.dp, and the hero 178.dp plus a gutter.
        val heroHeight = (maxWidth - margin * 2 - gutter * 5) / 6 * 9 / 16 + 88.dp + gutter
        LazyVerticalGrid(
            columns = GridCells.Fixed(6), state = grid,
            contentPadding = PaddingValues(margin, 12.dp),
            verticalArrangement = Arrangement.spacedBy(gutter),
            horizontalArrangement = Arrangement.spacedBy(gutter)
        ) {
            if (category != null) {
                wide {
                    Row(
                        Modifier.fillMaxWidth().height(heroHeight).padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(gutter)
                    ) {
                        // The live-now tile takes four sixths of the full width and the category
                        // hero takes the rest; selecting the tile scrolls back to the top.
                        LiveNowTile(library, Modifier.width(this@BoxWithConstraints.maxWidth * 4 / 6), 0f) { scope.launch { liveDirectoryFocus(grid, requester) } }
                        CategoryHero(category, library, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            } else {
                spotlight?.let {
                    wide {
                        Spotlight(
                            it, library = library, modifier = Modifier.fillMaxWidth(),
                            requester = requester,
                            onOpen = { browser.showChannel(it) }, onCategory = { browser.select(it) }
                        )
                    }
                }
            }
            // Tiles are keyed by slug, which must be unique in the list because lazy grids reject
            // duplicate keys. The first tile takes requester only in category view; otherwise the
            // spotlight holds it.
            itemsIndexed(tiles, key = { _, it -> it.slug }) { index, channel ->
                LiveTile(
                    channel, library,
                    if (index == 0 && category != null) Modifier.focusRequester(requester) else Modifier,
                    onOpen = { browser.showChannel(channel) },
                    onCategory = { browser.select(Tab.BROWSE); browser.browse(it) }, onUp = { scope.launch { liveDirectoryFocus(grid, requester) } }
                )
            }
            wide { EndOfList(pages) }
        }
    }
}

@Composable
private fun Categories(browser: Browser) {
    val pages = browser.categories
    // Mature categories are hidden unless showMature is on; the filter reruns on every
    // recomposition.
    val categories = pages.items.filter { browser.library.showMature || !it.mature }

    Column {
        SectionTitle("Categories", pages)
        LazyVerticalGrid(
            columns = GridCells.Fixed(6), contentPadding = PaddingValues(margin, 10.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(gutter)
        ) {
            items(categories.size, CategoriesKeyAt({ it.slug }, categories), contentType = CategoriesContentTypeAt(CategoriesNoContentType, categories)) { CategoriesItemContent(categories, browser)(this, it) }
            wide { EndOfList(pages) }
        }
    }
}

@Composable
private fun SavedChannels(browser: Browser, showFavourites: Boolean) {
    val saved = if (showFavourites) browser.library.favourites else browser.library.history

    Column {
        SectionTitle(if (showFavourites) "Favourites" else "Recently watched")
        // An empty list shows a message whose hint is picked in order: favourites advice, then a
        // note that history is off, then the default. Its action opens the search tab.
        if (saved.isEmpty()) {
            Message(
                if (showFavourites) "No favourites yet" else "No recent channels",
                when {
                    showFavourites -> "Choose the heart on a channel or in the player to save it here."
                    !browser.library.rememberHistory -> "Watch history is off. You can turn it on in Settings."
                    else -> "Channels you watch will appear here."
                },
                "Find a channel"
            ) { browser.select(Tab.SEARCH) }
        } else {
            // Saved channels use three wider columns instead of the six used by the directories.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3), contentPadding = PaddingValues(margin, 12.dp),
                verticalArrangement = Arrangement.spacedBy(gutter),
                horizontalArrangement = Arrangement.spacedBy(gutter)
            ) {
                items(saved.size, SavedChannelKey({ it.slug }, saved), contentType = SavedChannelContentType(SavedChannelNoContentType, saved)) { SavedChannelItem(saved, browser)(this, it) }
            }
        }
    }
}

/** The first live channel, large: its primary action opens the channel page; the chip below leads to Categories. */
@Composable
private fun Spotlight(
    channel: Channel, library: Library, modifier: Modifier, requester: FocusRequester,
    onOpen: () -> Unit, onCategory: (Tab) -> Unit,
) = Column(modifier) {
    Hero(channel, library, requester, onOpen)
    Action("Browse categories", Icons.AutoMirrored.Filled.KeyboardArrowRight, Modifier.padding(start = margin)) {
        onCategory(Tab.BROWSE)
    }
}

/**
 * A live channel tile: OK opens the channel, holding OK shows the channel's category, and Up from a tile with
 * nothing above it returns to the top of the grid.
 */
@Composable
private fun LiveTile(
    channel: Channel, library: Library, modifier: Modifier,
    onOpen: () -> Unit, onCategory: (Category) -> Unit, onUp: () -> Unit,
) {
    val focus = LocalFocusManager.current
    StreamTile(
        channel,
        modifier.onKeyEvent {
            val up = it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp
            if (up && !focus.moveFocus(FocusDirection.Up)) onUp()
            up
        },
        onChannel = {
            // Kick's category slugs are the names in lower case with hyphens between the words.
            val slug = channel.category.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
            if (slug.isNotEmpty()) onCategory(Category(slug, channel.category, "", -1, channel.mature))
        },
        onPlay = onOpen,
    )
}

/** Heads a category's directory; selecting it returns to the first channel. */
@Composable
private fun LiveNowTile(library: Library, modifier: Modifier, elevation: Float, onClick: () -> Unit) =
    Control(onClick, modifier.fillMaxHeight()) { focused ->
        Column(
            Modifier.fillMaxSize().shadow(elevation.dp, tile).background(if (focused) snow else surface, tile).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        ) {
            Badge("LIVE", red)
            Label("Live now", 30, if (focused) ink else snow, display = true)
            Label(if (library.showMature) "Every live channel" else "Mature streams are hidden", 14, if (focused) ink else muted)
        }
    }

@Composable
private fun CategoryHero(category: Category, library: Library, modifier: Modifier) =
    Box(modifier.clip(tile).background(surface)) {
        if (!category.mature || library.showMature) {
            AsyncImage(category.image, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(ink.copy(alpha = 0.75f)).padding(12.dp)) {
            Label(category.name, 18, bold = true)
            if (category.viewers >= 0) Label("${formatCount(category.viewers)} watching", 12, muted)
        }
    }
