/*
 * Value record for one archived video, with image built from its id.
 */
package nz.ixveno.kicktv

/** One VOD item from a channel's archive. */
data class Replay(
    val id: String,
    val title: String,
    val date: String,
    val duration: Long,
    val mature: Boolean,
) {
    val image get() = "https://web.kick.com/api/v1/videos/$id/thumbnail.jpeg"
}
