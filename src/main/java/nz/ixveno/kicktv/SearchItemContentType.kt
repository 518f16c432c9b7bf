/*
 * Maps a grid index to its channel's content type through the items list.
 */
package nz.ixveno.kicktv

class SearchItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
