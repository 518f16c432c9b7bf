/*
 * Turns a per-category span function into the index-based form a lazy grid asks for, looking each
 * index up in items.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CategoriesSpanAt(
    private val span: (LazyGridItemSpanScope, Category) -> GridItemSpan,
    private val items: List<Category>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, items[index])
}
