/*
 * Keeps favourites, watch history, replay positions and viewing settings in a private
 * SharedPreferences file and exposes them as Compose state. Each property is loaded once at
 * construction and changed only through the methods here. Those methods update the state first and
 * then write the matching key. Channel lists are stored as JSON arrays holding only slug, name and
 * avatar.
 */
package nz.ixveno.kicktv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Library(context: Context) {
    private val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)

    var favourites by mutableStateOf(read("favourites"))
        private set

    var history by mutableStateOf(read("history"))
        private set

    var showMature by mutableStateOf(prefs.getBoolean("showMature", false))
        private set

    var preferEnglish by mutableStateOf(prefs.getBoolean("preferEnglish", true))
        private set

    /**
     * A missing or unrecognised stored name falls back to Quality.AUTO.
     */
    var quality by mutableStateOf(
        Quality.entries.firstOrNull { it.name == prefs.getString("quality", "") } ?: Quality.AUTO
    )
        private set

    var rememberHistory by mutableStateOf(prefs.getBoolean("rememberHistory", true))
        private set

    /**
     * Entries that are not objects, or whose slug fails channelSlug, are dropped. A restored
     * channel's name defaults to its slug.
     */
    private fun read(key: String) = JSONArray(prefs.getString(key, "[]") ?: "[]").let { array ->
        List(array.length()) { array.optJSONObject(it)?.let {
            val slug = channelSlug(it.optString("slug")) ?: return@List null
            Channel(slug, it.optString("name", slug), it.optString("avatar"))
        } }.filterNotNull()
    }
    private fun save(key: String, channels: List<Channel>) = prefs.edit { putString(key, JSONArray().also { a ->
        channels.forEach { a.put(JSONObject().put("slug", it.slug).put("name", it.name).put("avatar", it.avatar)) }
    }.toString()) }

    fun saved(channel: Channel) = favourites.any { it.slug == channel.slug }
    fun toggleFavourite(channel: Channel) {
        // A new favourite goes to the front of the list. Matching is by slug, not by object
        // equality.
        favourites = if (saved(channel)) favourites.filterNot { it.slug == channel.slug }
        else listOf(channel) + favourites
        save("favourites", favourites)
    }
    fun watched(channel: Channel) {
        // While history is off, nothing is recorded here, and resume and progress neither read nor
        // store positions.
        if (!rememberHistory) return
        history = history.withRecent(channel)
        save("history", history)
    }

    /** The URL the player loads for [watch]; the channel joins the history once it resolves. */
    suspend fun stream(watch: Watch): String = KickApi.resolve(watch, showMature).also { watched(it.channel) }.url

    // Saved playback positions are keyed by replay id.
    fun resume(replay: Replay): Long =
        if (rememberHistory) resumePosition(prefs.getLong("position-${replay.id}", 0), replay.duration) else 0L

    fun progress(replay: Replay, position: Long) {
        if (!rememberHistory) return
        val safe = resumePosition(position, replay.duration)
        prefs.edit {
            val key = "position-${replay.id}"
            // When resumePosition reduces the position to zero, the key is deleted instead of
            // stored.
            if (safe > 0) putLong(key, safe) else remove(key)
        }
    }
    fun clearHistory() {
        history = emptyList()
        prefs.edit {
            remove("history")
            // All position- keys are removed in the same edit, so clearing history also forgets
            // every saved replay position.
            prefs.all.keys.filter { it.startsWith("position-") }.forEach { remove(it) }
        }
    }
    fun toggleHistory() { rememberHistory = !rememberHistory; prefs.edit { putBoolean("rememberHistory", rememberHistory) } }
    fun toggleMature() { showMature = !showMature; prefs.edit { putBoolean("showMature", showMature) } }
    fun toggleEnglish() { preferEnglish = !preferEnglish; prefs.edit { putBoolean("preferEnglish", preferEnglish) } }
    fun cycleQuality() { quality = quality.next(); prefs.edit { putString("quality", quality.name) } }
}

/*
 * Pure helpers for the UI: compact counts and clock-style times, plus channel list operations that
 * filter and order, step to a neighbour with wrap-around, keep a recent list, and pick where a
 * replay starts.
 */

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
