/*
 * Pure helpers for the UI: compact counts and clock-style times, plus channel list operations that
 * filter and order, step to a neighbour with wrap-around, keep a recent list, and pick where a
 * replay starts.
 */
package nz.ixveno.kicktv

import java.util.Locale

/** Compacts numbers like 120300 -> "120.3K". */
fun formatCount(n: Int) = when {
    // Locale.ROOT keeps a dot as the decimal separator on every device, so 2_500_000 gives "2.5M".
    n >= 1_000_000 -> "%.1fM".format(Locale.ROOT, n / 1_000_000.0)
    n >= 1_000 -> "%.1fK".format(Locale.ROOT, n / 1_000.0)
    else -> n.toString()
}

/** Formats milliseconds like 5425000 -> "1:30:25" (or "04:31" for under an hour). */
fun formatTime(ms: Long): String {
    // Negative input clamps to zero, and integer division drops leftover milliseconds, so 5425999
    // counts as 5425 seconds.
    val total = ms.coerceAtLeast(0L) / 1000
    val sec = total % 60
    val min = total / 60 % 60
    val hours = total / 3600
    val rest = "%02d:%02d".format(Locale.ROOT, min, sec)
    return if (hours > 0) "$hours:$rest" else rest
}

/** Filters mature, applies English preference. */
fun List<Channel>.visible(showMature: Boolean, preferEnglish: Boolean): List<Channel> =
    filter { showMature || !it.mature }
        .sortedByDescending { preferEnglish && it.language.startsWith("English") }

/** Previous/next live stream relative to [slug], wrapping around the visible list. */
fun List<Channel>.adjacent(slug: String, direction: Int): Channel? {
    if (size < 2) return null
    val index = indexOfFirst { it.slug == slug }
    if (index < 0) return null
    // Adding size keeps the sum non-negative when stepping back: index 0, direction -1, size 5
    // gives (0 - 1 + 5) % 5 = 4, the last channel.
    return this[(index + direction + size) % size]
}

/** The recently-watched list with [channel] moved to the top (limited length). */
fun List<Channel>.withRecent(channel: Channel): List<Channel> =
    (listOf(channel) + filter { it.slug != channel.slug }).take(30)

/** Which position to open a replay at. A replay nearly over (or barely started) restarts from zero. */
fun resumePosition(position: Long, duration: Long): Long =
    if (position < 10_000 || position >= duration - 20_000) 0L else position
