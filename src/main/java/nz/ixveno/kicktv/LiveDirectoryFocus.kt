/*
 * Scrolls the grid to item 0, then requests focus on first once the scroll finishes.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

suspend fun liveDirectoryFocus(
    grid: LazyGridState,
    first: FocusRequester,
) {
    grid.scrollToItem(0)
    first.requestFocus()
}
