/*
 * Draws one saved channel as a tile and shows the browser's updated copy, looked up by slug, in
 * its place when one exists.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SavedChannelItem(
    private val items: List<Channel>,
    private val browser: Browser,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope, index: Int) {
        val channel = items[index]
        val live = browser.updated[channel.slug]
        val shown = live ?: channel
        // loaded is true only when an updated copy was found, and the remembered click action is
        // rebuilt only when browser, live or channel changes.
        ChannelTile(
            channel = shown,
            known = live != null,
            onClick = remember(browser, live, channel) { ShowChannelAction(browser, live, channel) },
        )
    }
}
