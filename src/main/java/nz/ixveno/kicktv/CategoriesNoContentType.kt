/*
 * Content-type function that gives null for every category.
 */
package nz.ixveno.kicktv

object CategoriesNoContentType : (Any?) -> Nothing? {
    override fun invoke(category: Any?): Nothing? = null
}
