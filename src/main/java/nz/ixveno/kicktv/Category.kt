package nz.ixveno.kicktv

/** A Kick category. */
data class Category(
    val slug: String,
    val name: String,
    val image: String,
    val viewers: Int,
    val mature: Boolean,
)
