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
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        val current = browser.updated[channel.slug]
        // known is true only when an updated copy was found, and the remembered click action is
        // rebuilt only when browser, current or channel changes.
        ChannelTile(
            channel = current ?: channel,
            known = current != null,
            onClick = remember(browser, current, channel) { ShowChannelAction(browser, current, channel) },
        )
    }
}
