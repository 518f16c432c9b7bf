/*
 * Maps a grid index to the key of the category there.
 */
package nz.ixveno.kicktv

class CategoriesKeyAt(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
