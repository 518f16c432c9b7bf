/*
 * Holds the browsing state for the screens: paged live and category listings, the selected tab and
 * category filter, the channel detail, the stream being watched and search results, all as Compose
 * state. Switching tabs loads categories once or refreshes favourite and history channels through
 * the API into updated, with at most three lookups in flight. Search filters channels already
 * loaded and passes them to findChannels, while changeChannel steps through whatever list the
 * current tab shows. The live listing starts loading as soon as the view model is created.
 */
package nz.ixveno.kicktv

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class Browser(app: Application) : AndroidViewModel(app) {
    val library = Library(app)

    val live = Pages(viewModelScope, Channel::slug) { page -> KickApi.live(page) }
    val categories = Pages(viewModelScope, Category::slug) { page -> KickApi.categories(page) }

    var tab by mutableStateOf(Tab.LIVE)
        private set

    var category by mutableStateOf<Category?>(null)
        private set
    var filtered by mutableStateOf<Pages<Channel>?>(null)
        private set

    var detail by mutableStateOf<Channel?>(null)
        private set
    var watching by mutableStateOf<Watch?>(null)
    /**
     * Keyed by slug, filled by refreshChannels; a failed lookup removes the entry, so favourites
     * only switch between channels whose refresh succeeded.
     */
    val updated = mutableStateMapOf<String, Channel>()

    var query by mutableStateOf("")
        private set

    var results by mutableStateOf<List<Channel>>(emptyList())
        internal set
    var searching by mutableStateOf(false)
        internal set
    var searchError by mutableStateOf<String?>(null)
        internal set
    var searchJob: Job? = null
    private var updates: Job? = null

    init {
        live.load()
    }

    fun select(next: Tab) {
        // Clearing the filter on every switch means returning to browse always shows the category
        // list again.
        category = null
        filtered = null
        tab = next
        when (next) {
            // Categories load only while the list is empty, so revisiting the tab keeps loaded
            // pages.
            Tab.BROWSE -> if (categories.items.isEmpty()) categories.load()
            Tab.FAVOURITES -> refreshChannels(library.favourites)
            Tab.HISTORY -> refreshChannels(library.history)
            else -> Unit
        }
    }

    fun browse(item: Category) {
        category = item
        // A new Pages per category, so pages from a previously chosen category are dropped.
        val pages = Pages(viewModelScope, Channel::slug) { page -> KickApi.live(page, item.slug) }
        pages.load()
        filtered = pages
    }

    fun changeChannel(direction: Int) {
        val watch = watching ?: return
        // Replays never switch channel.
        if (watch.replay != null) return
        val channels = when (tab) {
            Tab.LIVE -> live.items
            Tab.BROWSE -> filtered?.items.orEmpty()
            // Favourites use refreshed data and skip channels that are offline.
            Tab.FAVOURITES -> library.favourites.mapNotNull { updated[it.slug] }.filter { it.live }
            else -> emptyList()
        }
        val visible = channels.visible(library.showMature, library.preferEnglish)
        // When adjacent gives null, watching is left unchanged.
        visible.adjacent(watch.channel.slug, direction)
            ?.let { watching = Watch(it) }
    }

    fun showChannel(channel: Channel?) {
        watching = null
        detail = channel
    }

    fun search(value: String) {
        query = value.take(64)
        searchJob?.cancel()
        val text = query.trim()
        results = emptyList()
        searchError = null
        // The spinner shows only from three characters; a one or two character query like "ab"
        // still searches, but without the delay.
        searching = text.length >= MIN_SEARCH_LENGTH
        if (text.isEmpty()) return
        searchJob = viewModelScope.launch {
            try {
                // Debounce typing before searching.
                if (text.length >= MIN_SEARCH_LENGTH) delay(350)
                // Candidates are everything already loaded, with mature channels dropped unless
                // showMature is set.
                val seen = live.items + updated.values + library.favourites + library.history
                val found = findChannels(text, seen.filter { library.showMature || !it.mature })
                ensureActive()
                results = found
                searchError = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A search cancelled meanwhile must not overwrite the newer search's error.
                ensureActive()
                searchError = error.friendlyMessage()
            } finally {
                // Only the latest job clears the flag, so a cancelled older search cannot hide the
                // spinner of the one that replaced it.
                if (searchJob == coroutineContext[Job]) {
                    searching = false
                }
            }
        }
    }

    private fun refreshChannels(channels: List<Channel>) {
        // Cancelling the previous refresh stops its lookups from writing into updated after the
        // tab changes.
        updates?.cancel()
        // Cap how many channel lookups run at once.
        val limit = Semaphore(3)
        updates = viewModelScope.launch {
            channels.forEach { channel ->
                launch {
                    limit.withPermit {
                        try {
                            updated[channel.slug] = KickApi.channel(channel.slug).channel
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            updated.remove(channel.slug)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Resolves a search term to a channel list: a local filter over known channels, a directory search
 * for long enough terms, and an exact slug lookup as the fallback when that search throws.
 */

/**
 * Shorter terms never reach the directory, so for example "ab" is answered by the local filter
 * alone.
 */
internal const val MIN_SEARCH_LENGTH = 3

/** The browser's match filter. Known channels are matched on device by slug or name. Once
 *  the term is long enough, the directory result replaces them. If the directory fails,
 *  the known matches are kept and, when none of them has the term's slug, an exact channel
 *  lookup is tried in front of them. A failure only surfaces when nothing matched at all.
 *  The result is deduped on slug, with the exact slug match first. */
internal suspend fun findChannels(
    term: String,
    known: List<Channel>,
    directory: suspend (String) -> List<Channel> = { KickApi.search(it) },
    exact: suspend (String) -> Channel = { KickApi.channel(it).channel },
): List<Channel> {
    val slug = channelSlug(term)
    // Computed before the directory call so it remains the fallback pool if that call fails.
    var pool = known.filter { it.slug.contains(term, true) || it.name.contains(term, true) }
    if (term.length >= MIN_SEARCH_LENGTH) {
        try {
            pool = directory(term)
        } catch (e: Exception) {
            // Keep the known matches; but if those came up empty, report the failure
            // instead of "no results".
            if (e is CancellationException) throw e
            // Cancellation can surface as another exception type, so this rethrows it instead of
            // taking the fallback.
            coroutineContext.ensureActive()
            if (slug != null && pool.none { it.slug == slug }) {
                try {
                    pool = listOf(exact(slug)) + pool
                } catch (lookupError: Exception) {
                    if (lookupError is CancellationException) throw lookupError
                    coroutineContext.ensureActive()
                    // The directory's failure is the one reported.
                    if (pool.isEmpty()) throw e
                }
            } else if (pool.isEmpty()) {
                throw e
            }
        }
    }
    // The sort is stable, so the exact slug match moves first while the rest keep their order; a
    // null slug changes nothing.
    return pool.distinctBy { it.slug }.sortedByDescending { it.slug == slug }
}
