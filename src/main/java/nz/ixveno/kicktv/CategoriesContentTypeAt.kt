/*
 * Gives the content type for a grid index via its category.
 */
package nz.ixveno.kicktv

class CategoriesContentTypeAt(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
