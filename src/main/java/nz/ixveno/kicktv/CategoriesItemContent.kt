/*
 * Draws one category tile for a lazy grid: the index picks a category from items, and clicking the
 * tile hands that category to the browser. Inside Control, which supplies the focus state, a
 * clipped cover image sits above the name and viewer count. Focus both outlines the image and
 * recolours the name.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

class CategoriesItemContent(
    private val items: List<Category>,
    private val browser: Browser,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from the grid, so it must fall within items; an out-of-range index
        // throws.
        val category = items[index]
        Control(
            onClick = { browser.browse(category) },
        ) { isFocused ->
            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.78f)
                        .clip(tile)
                        .background(surface),
                ) {
                    AsyncImage(
                        model = category.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )

                    // The outline is drawn over the image only while focused, matching the image
                    // bounds and the tile shape.
                    if (isFocused) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .border(3.dp, lime, tile)
                        )
                    }
                }

                Label(
                    category.name,
                    size = 14,
                    color = if (isFocused) lime else snow,
                    bold = true,
                    modifier = Modifier.padding(top = 7.dp),
                )

                // The viewer count goes through formatCount before the suffix is appended.
                Label("${formatCount(category.viewers)} watching", 12, muted)
            }
        }
    }
}
