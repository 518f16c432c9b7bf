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
