/*
 * Ordered quality levels, where next cycles in declaration order and LOW wraps to AUTO since (4 +
 * 1) % 5 is 0.
 */
package nz.ixveno.kicktv

/** Quality levels the user can switch between manually; AUTO leaves the height uncapped. */
enum class Quality(val label: String, val height: Int) {
    AUTO("Auto", Int.MAX_VALUE),
    FULL("1080p", 1080),
    HD("720p", 720),
    SD("480p", 480),
    LOW("360p", 360);

    fun next(): Quality = entries[(ordinal + 1) % entries.size]
}
