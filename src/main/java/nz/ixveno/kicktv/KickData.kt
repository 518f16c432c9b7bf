/*
 * Turns Kick JSON responses into Channel, Category and Replay values, and checks stream URLs
 * before playback. Each list parser walks one array from the parsed JSON, drops entries that fail
 * validation through mapNotNull, and removes duplicates by slug or id. Both live and search rely
 * on channel. replayUrl sends its extracted URL through the same playbackUrl check used for live
 * streams.
 */
package nz.ixveno.kicktv

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object KickData {
    /**
     * Returns null when the slug is unusable or is_banned is true. stream defaults to the nested
     * livestream object, but a caller may pass another object that holds the stream fields.
     */
    fun channel(item: JSONObject, stream: JSONObject? = item.optJSONObject("livestream")): Channel? {
        val slug = channelSlug(item.text("slug")) ?: return null
        if (item.optBoolean("is_banned", false)) return null
        val user = item.optJSONObject("user") ?: JSONObject()
        val category = stream?.category()
        // When there is a stream object, a missing is_live counts as live. Without a stream
        // object, the channel-level isLive flag decides, and it defaults to false.
        val live = stream?.optBoolean("is_live", true) ?: item.optBoolean("isLive", false)
        val channelId = item.optLong("id", 0)
        // A live channel with a positive id gets a generated thumbnail. Any other channel tries
        // the offline banner, then the regular banner, and ends up with an empty string if both
        // are blank.
        val thumbnail = if (live && channelId > 0) {
            "https://web.kick.com/api/v1/channels/$channelId/thumbnail.jpeg?height=720"
        } else {
            item.optJSONObject("offline_banner_image")?.image("src").orEmpty()
                .ifBlank { item.optJSONObject("banner_image")?.image("url").orEmpty() }
        }
        return Channel(
            slug = slug,
            name = user.text("username").ifBlank { slug },
            avatar = user.image("profile_pic")
                .ifBlank { user.image("profilePic") }
                .ifBlank { user.image("profilepic") },
            verified = item.optBoolean("verified", false),
            live = live,
            title = stream?.text("session_title").orEmpty().replace('\n', ' '),
            category = category?.text("name").orEmpty(),
            language = stream?.text("language").orEmpty(),
            viewers = stream?.optInt("viewer_count", -1) ?: -1,
            thumbnail = thumbnail,
            mature = stream?.optBoolean("is_mature", false) == true || category?.optBoolean("is_mature", false) == true,
            followers = item.optInt("followers_count", -1),
            bio = user.text("bio"),
            id = channelId,
        )
    }

    /**
     * Each data entry holds the stream fields itself, with the channel nested under channel, so
     * the entry is passed as the stream. Non-live results are dropped, and the first entry for
     * each slug wins.
     */
    fun live(json: String): List<Channel> =
        JSONObject(json).getJSONArray("data")
            .objects()
            .mapNotNull { item ->
                item.optJSONObject("channel")
                    ?.let { channel(it, item) }
                    ?.takeIf { it.live }
            }
            .distinctBy { it.slug }

    fun search(json: String): List<Channel> =
        JSONObject(json).getJSONArray("channels")
            .objects()
            .mapNotNull { channel(it) }
            .distinctBy { it.slug }

    fun categories(json: String): List<Category> =
        JSONObject(json).getJSONArray("data").objects().mapNotNull { item ->
            val slug = item.text("slug").ifEmpty { return@mapNotNull null }
            Category(
                slug = slug,
                name = item.text("name"),
                image = item.optJSONObject("banner")?.image("url").orEmpty(),
                viewers = item.optInt("viewers"),
                mature = item.optBoolean("is_mature"),
            )
        }

    /**
     * An entry is kept only if it is not live, its duration is positive, its status is exactly
     * public and its id is 36 lowercase hex or hyphen characters. A duration of 3600 becomes
     * 3600000.
     */
    fun replays(json: String): List<Replay> =
        JSONObject(json).getJSONArray("data").objects().mapNotNull { item ->
            val id = item.text("id")
            val duration = item.optLong("duration")
            if (item.optBoolean("is_live") || duration <= 0 || item.text("status") != "public" ||
                !id.matches(Regex("[a-f0-9-]{36}"))
            ) return@mapNotNull null
            Replay(
                id = id,
                title = item.text("title").ifBlank { "Past broadcast" },
                date = item.text("start_time").take(10),
                duration = duration * 1000,
                mature = item.optBoolean("is_mature", false),
            )
        }.distinctBy { it.id }

    /**
     * Accepts only HTTPS URLs whose path ends in .m3u8 and whose host ends in .live-video.net or
     * .kick.com. Anything else throws KickError.
     */
    fun playbackUrl(raw: String): String {
        val url = raw.toHttpUrlOrNull() ?: throw KickError("Kick hasn’t provided a playable stream. Try again shortly.")
        if (!url.isHttps || !url.encodedPath.endsWith(".m3u8") ||
            !(url.host.endsWith(".live-video.net") || url.host.endsWith(".kick.com"))
        ) {
            throw KickError("Kick hasn’t provided a playable stream. Try again shortly.")
        }
        return url.toString()
    }

    // Reads the stream URL from the page's og:video meta tag.
    fun replayUrl(html: String): String {
        val match = Regex("<meta\\s+property=\"og:video\"\\s+content=\"([^\"]+)\"").find(html)
            ?: throw KickError("This replay is no longer available on Kick.")
        // The attribute value is HTML-escaped, so &amp; is turned back into & before the URL is
        // checked.
        return playbackUrl(match.groupValues[1].replace("&amp;", "&"))
    }
}
