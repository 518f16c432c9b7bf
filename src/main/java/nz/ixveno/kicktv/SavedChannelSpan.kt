/*
 * Adapts a per-channel span function to the grid's index-based span callback by looking up the
 * channel at that index, so an index outside items throws.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SavedChannelSpan(
    private val span: (LazyGridItemSpanScope, Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(itemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(itemSpanScope, items[index])
}
