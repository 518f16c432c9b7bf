/*
 * Adapts a per-channel key function to the grid's index-based key callback.
 */
package nz.ixveno.kicktv

internal class SavedChannelKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
