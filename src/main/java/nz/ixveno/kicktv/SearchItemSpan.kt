/*
 * Adapts a per-channel span function to the index-based form a lazy grid calls.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SearchItemSpan(
    private val span: (LazyGridItemSpanScope, Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must lie within items, so the grid's item count must equal items.size.
        return span(scope, items[index])
    }
}
