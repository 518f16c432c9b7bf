/*
 * Draws one lazy-grid search cell by index, showing the channel's tile with a click handler kept
 * across recompositions.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SearchItemContent(
    private val items: List<Channel>,
    private val browser: Browser,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // Only a positive id counts as a known channel, so an id of zero or below renders as "View channel".
        val known = channel.id > 0L

        // The click handler is recreated only when the browser or channel changes
        val onClick = remember(browser, channel) {
            ShowChannelAction(browser, null, channel)
        }

        ChannelTile(channel, known, onClick)
    }
}
