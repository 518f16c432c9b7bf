/*
 * Adapts a per-channel content-type function to an index-based callback over items.
 */
package nz.ixveno.kicktv

internal class SavedChannelContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
