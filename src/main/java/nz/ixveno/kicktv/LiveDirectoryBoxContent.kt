/*
 * Lays out the live directory as a four-column lazy grid and passes the box's max width to the
 * full-width rows. Rows always come in the same order: an optional hero, the category header, a
 * no-matches notice, one card per channel in cards, and finally the paging row.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

private class LiveDirectoryBoxContent(
    private val grid: LazyGridState,
    private val hero: Channel?,
    private val category: Category?,
    private val library: Library,
    private val first: FocusRequester,
    private val browser: Browser,
    private val pages: Pages<Channel>,
    private val channels: List<Channel>,
    private val cards: List<Channel>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        val maxWidth = boxScope.maxWidth
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            state = grid,
            contentPadding = PaddingValues(start = margin, end = margin, bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(gutter),
        ) {
                // The hero appears only on the unfiltered directory, so choosing a category hides
                // it.
                if (hero != null && category == null) wide(HeroWideContent(maxWidth, hero, library, first, browser))
                wide(CategoryWideContent(maxWidth, category, pages))
                // The notice needs loading to be finished with some fetched items and an empty
                // channels list, so it stays hidden during a load or when nothing was fetched.
                if (channels.isEmpty() && !pages.loading && pages.items.isNotEmpty()) {
                    wide { NoCategoryMatches() }
                }
                itemsIndexed(
                    cards,
                    key = { _, stream -> stream.slug },
                ) { index, channel ->
                    val featured = index == 0 && category == null
                    // Index 0 is always first, but it is featured only when no category is set.
                    ChannelCard(
                        channel = channel,
                        first = index == 0,
                        featured = featured,
                        firstFocus = first,
                        needsFix = channel.slug in browser.removalCheck,
                        onClick = { browser.showChannel(channel) },
                    )
                }
                wide(PagesWideContent(pages))
            }
    }
}
