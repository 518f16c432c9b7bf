package nz.ixveno.kicktv

/**
 * A Kick channel. One model serves every screen, so fields a particular call site
 * doesn't know yet simply keep their defaults.
 */
data class Channel(
    val slug: String,
    val name: String = slug,
    val avatar: String = "",
    val verified: Boolean = false,
    val live: Boolean = false,
    val title: String = "",
    val category: String = "",
    val language: String = "",
    val viewers: Int = -1,  // -1 = unknown
    val thumbnail: String = "",
    val mature: Boolean = false,
    val followers: Int = -1,
    val bio: String = "",
    /** Kick's numeric id; 0 = unknown. */
    val id: Long = 0L,
)
