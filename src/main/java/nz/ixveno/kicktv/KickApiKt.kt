/*
 * Shared helpers that read Kick JSON defensively, normalize typed or pasted channel names into
 * slugs, and turn exceptions into messages that can be shown to the user.
 */
@file:JvmName("KickApiKt")

package nz.ixveno.kicktv

import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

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
