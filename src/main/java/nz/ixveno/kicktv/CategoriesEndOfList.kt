/*
 * Holds category pages as a composable lambda that passes them to EndOfList.
 */
package nz.ixveno.kicktv

import androidx.compose.runtime.Composable

class CategoriesEndOfList(
    private val pages: Pages<Category>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        EndOfList(pages)
    }
}
