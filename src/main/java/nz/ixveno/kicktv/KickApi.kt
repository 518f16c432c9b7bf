/*
 * Fetches Kick's public JSON endpoints with OkHttp and hands each raw response body to KickData
 * for parsing. Every public call goes through get, which builds the URL, runs the blocking request
 * on the IO dispatcher and turns HTTP failures into KickError messages. resolve chains a channel
 * or replay lookup with live and mature checks to produce a playable Stream.
 */
package nz.ixveno.kicktv

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP access to Kick's public browsing endpoints. Parsing is delegated to [KickData].
 */
object KickApi {
    // Shared client for all Kick requests.
    internal val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Query entries whose value is null are skipped, so optional parameters can be passed as null;
     * web selects the web.kick.com host instead of kick.com.
     */
    private suspend fun get(path: String, query: Map<String, String?>, web: Boolean = false): String =
        withContext(Dispatchers.IO) {
            val host = if (web) "web.kick.com" else "kick.com"
            val url = "https://$host/$path".toHttpUrl().newBuilder().apply {
                query.forEach { (key, value) -> value?.let { addQueryParameter(key, it) } }
            }.build()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "KickApp/1.0 (Android TV)")
                .build()
            // use closes the response on every path, including when a KickError is thrown.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw KickError(
                    when (response.code) {
                        // 403 and 429 share one message, so callers cannot tell them apart.
                        403, 429 -> "Kick is limiting requests from this connection. Try again later."
                        404 -> "Kick couldn’t find this channel or video."
                        else -> "Kick is unavailable right now. Try again in a moment."
                    },
                )
                // A null body becomes a KickError; otherwise the whole body is read into memory as
                // one string.
                response.body?.string() ?: throw KickError("Kick sent an empty response.")
            }
        }

    /**
     * A null category drops the subcategory parameter, which lists all live streams.
     */
    suspend fun live(page: Int, category: String? = null): List<Channel> =
        KickData.live(
            get(
                "stream/livestreams/en",
                mapOf("limit" to "32", "sort" to "desc", "page" to page.toString(), "subcategory" to category),
            ),
        )

    suspend fun categories(page: Int): List<Category> =
        KickData.categories(get("api/v1/subcategories", mapOf("limit" to "32", "page" to page.toString())))

    suspend fun search(query: String): List<Channel> =
        KickData.search(get("api/search", mapOf("searched_word" to query)))

    suspend fun channel(slug: String): Stream {
        // Only an already-normalized slug passes: "Foo" fails because channelSlug lowercases it to
        // "foo", and the resulting IllegalArgumentException reaches friendlyMessage as the generic
        // message.
        require(channelSlug(slug) == slug)
        val root = JSONObject(get("api/v2/channels/$slug", emptyMap()))
        val channel = KickData.channel(root) ?: throw KickError("This channel is unavailable.")
        // A missing or null playback_url gives the Stream an empty url.
        return Stream(channel, root.text("playback_url"))
    }

    suspend fun replays(channel: Channel): List<Replay> {
        // A zero or negative id returns an empty list without a request.
        if (channel.id <= 0) return emptyList()
        return KickData.replays(get("api/v1/channels/${channel.id}/videos", emptyMap(), web = true))
    }

    suspend fun resolve(watch: Watch, showMature: Boolean): Stream {
        val slug = watch.channel.slug
        // A replay returns early, and its mature check runs before any network call.
        watch.replay?.let { replay ->
            if (!showMature && replay.mature) throw KickError("Mature streams are hidden in Settings.")
            return Stream(watch.channel, KickData.replayUrl(get("$slug/videos/${replay.id}", emptyMap())))
        }

        val stream = channel(slug)
        // The live and mature checks need the fetched channel, so they come after the request.
        if (!stream.channel.live) throw KickError("This channel is offline. Check its recent broadcasts.")
        if (!showMature && stream.channel.mature) throw KickError("Mature streams are hidden in Settings.")
        // copy keeps the channel and swaps only the url for the playable one.
        return stream.copy(url = KickData.playbackUrl(stream.url))
    }
}

/*
 * Shared helpers that read Kick JSON defensively, normalize typed or pasted channel names into
 * slugs, and turn exceptions into messages that can be shown to the user.
 */

/**
 * matches needs the whole string to fit: 1 to 64 lowercase letters, digits, underscores or
 * hyphens.
 */
private val slugPattern = Regex("[a-z0-9_-]{1,64}")

// Trimmed string value, or an empty string when the key is missing or null.
internal fun JSONObject.text(key: String): String =
    if (isNull(key)) "" else optString(key).trim()

// Only HTTPS image URLs are kept; anything else becomes an empty string.
internal fun JSONObject.image(key: String): String =
    text(key).takeIf { it.startsWith("https://") }.orEmpty()

/**
 * Entries that are not objects are dropped, not returned as nulls.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Returns null when categories is missing, empty or starts with a non-object.
 */
internal fun JSONObject.category(): JSONObject? = optJSONArray("categories")?.optJSONObject(0)

// Accepts a bare slug, an @handle or a pasted kick.com URL; returns null when the result
// is not a valid channel slug.
fun channelSlug(input: String): String? {
    val value = input.trim().lowercase(Locale.ROOT)
        .removePrefix("https://")
        .removePrefix("www.")
        .removePrefix("kick.com/")
        .removePrefix("@")
        .trimEnd('/')
    return value.takeIf { slugPattern.matches(it) }
}

/**
 * Network failures are IOExceptions; anything else, such as a JSON parse failure, gets the generic
 * message.
 */
fun Exception.friendlyMessage(): String =
    when (this) {
        is KickError -> message
        is IOException -> "Couldn’t connect to Kick. Check your internet connection and try again."
        else -> "Couldn’t read Kick’s response. Try again later."
    }
