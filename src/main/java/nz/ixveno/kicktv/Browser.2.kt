/*
 * Resolves a search term to a channel list: a local filter over known channels, a directory search
 * for long enough terms, and an exact slug lookup as the fallback when that search throws.
 */
package nz.ixveno.kicktv

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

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
