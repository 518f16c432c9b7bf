/*
 * Key function that ignores its argument and always returns null.
 */
package nz.ixveno.kicktv

object CategoriesNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
