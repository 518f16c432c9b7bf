/*
 * Shared Compose building blocks for a TV-style interface: a colour palette, a display font,
 * spacing constants, text and badge helpers, and the tiles and hero banner used to show channels.
 * Control is the base for everything interactive. It keeps the focus state itself and passes it as
 * a boolean into its content, so Action, StreamTile and ChannelTile restyle themselves when
 * focused instead of relying on a ripple. Hero and FavouriteAction read Library for the
 * mature-content setting and the saved state, and FavouriteAction calls toggleFavourite when
 * clicked. Hero also attaches the caller's FocusRequester to exactly one of its buttons.
 */
package nz.ixveno.kicktv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Ink is the dark base colour behind the hero gradients. It is also the text and icon colour on
 * the light backgrounds: Lime when focused, Snow when primary.
 */
val ink = Color(0xFF0B0D10)
val surface = Color(0xFF20242B)
val snow = Color(0xFFF6F7FA)
val muted = Color(0xFFB4BBC6)
val lime = Color(0xFF53FC18)
val red = Color(0xFFEC2644)
/**
 * Loaded from a bundled font resource. Label uses it only when display is true.
 */
val Display = FontFamily(Font(R.font.barlow_extra_bold))
/**
 * Left inset shared by the hero text column and the horizontal padding of Message.
 */
val margin = 39.dp
val gutter = 14.dp
/**
 * The same shape is used to clip, fill and border tiles, so the focus border follows the rounded
 * corners of the thumbnail.
 */
val tile = RoundedCornerShape(9.dp)

/**
 * Line height is always 1.24 times the font size; for example, size 14 gives 17.36sp. When display
 * is set, bold is ignored and the display face is drawn at normal weight. Text is always cut off
 * with an ellipsis once it passes maxLines.
 */
@Composable
fun Label(
    text: String,
    size: Int = 14,
    color: Color = snow,
    bold: Boolean = false,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    display: Boolean = false,
) = Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = size.sp,
    fontWeight = if (bold && !display) FontWeight.Bold else FontWeight.Normal,
    fontFamily = if (display) Display else FontFamily.Default,
    lineHeight = (size * 1.24).sp,
    overflow = TextOverflow.Ellipsis,
    maxLines = maxLines,
)

/** Clickable box that passes its focus state to [content] and calls [onFocus] whenever it gains focus. */
@Composable
fun Control(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    onFocus: () -> Unit = {},
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    // Remembered so the flag survives recomposition. It stays false until the first focus event
    // arrives.
    var focused by remember { mutableStateOf(false) }
    // Paired with indication = null below, so clicks and focus draw no ripple or default
    // highlight. Any focus visuals come only from what the content draws with the flag.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .onFocusChanged {
                // onFocus runs only when the new state is focused. Losing focus updates the flag
                // but fires no callback.
                focused = it.isFocused
                if (focused) onFocus()
            }
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        content(focused)
    }
}

/**
 * Focus takes priority over primary. A focused button is Lime, an unfocused primary one is Snow,
 * and any other is Surface. Text and icon are Ink on the two light fills and Snow on Surface. For
 * example, a primary button turns from Snow to Lime when focused, and its text stays Ink.
 */
@Composable
fun Action(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) = Control(onClick, modifier) { focused ->
    val background = when {
        focused -> lime
        primary -> snow
        else -> surface
    }
    val content = if (focused || primary) ink else snow
    Row(
        Modifier
            .background(background, RoundedCornerShape(8.dp))
            .height(38.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional and has no content description, because the label text beside it
        // carries the meaning.
        icon?.let { Icon(it, null, Modifier.size(19.dp), content) }
        Label(text, color = content, bold = true)
    }
}

/**
 * The label and icon are chosen from library.saved at composition: "Saved" with a filled heart, or
 * "Favourite" with an outline. Clicking calls toggleFavourite for the same channel.
 */
@Composable
fun FavouriteAction(library: Library, channel: Channel, modifier: Modifier = Modifier) {
    val saved = library.saved(channel)
    Action(
        if (saved) "Saved" else "Favourite",
        if (saved) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        modifier,
    ) { library.toggleFavourite(channel) }
}

@Composable
fun Busy() {
    // Fixed at 88dp high and full width, so the spinner takes a stable amount of space while
    // content loads.
    Box(Modifier.fillMaxWidth().height(88.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = lime,
            strokeWidth = 3.dp,
        )
    }
}

/**
 * The positional arguments give size 11, white text and bold. The default background is
 * translucent black so the badge stays readable over thumbnails.
 */
@Composable
fun Badge(text: String, color: Color = Color.Black.copy(alpha = 0.78f)) = Label(
    text,
    11,
    Color.White,
    true,
    modifier = Modifier
        .background(color, RoundedCornerShape(4.dp))
        .padding(horizontal = 6.dp, vertical = 2.dp),
)

@Composable
fun Avatar(channel: Channel, size: Int = 32) {
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(surface),
        contentAlignment = Alignment.Center,
    ) {
        // The initial letter is drawn first, with the image stacked over it when an avatar URL is
        // present. If the image draws nothing, the letter remains visible. The letter size is half
        // the avatar size, so 32 gives 16sp. A blank name yields an empty initial.
        Label(channel.name.take(1).uppercase(), size / 2, lime, true)
        if (channel.avatar.isNotBlank()) {
            AsyncImage(
                channel.avatar,
                null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
fun Hero(
    channel: Channel,
    library: Library,
    focus: FocusRequester,
    onPlay: () -> Unit,
    onChannel: (() -> Unit)? = null,
) {
    // A mature channel is hidden unless showMature is on. Playback is offered only when the
    // channel is live and not hidden.
    val hidden = channel.mature && !library.showMature
    val playable = channel.live && !hidden
    Box(Modifier.fillMaxWidth().height(243.dp), contentAlignment = Alignment.TopStart) {
        if (!hidden) {
            // Skipped entirely when hidden. A blank thumbnail falls back to the avatar URL. The
            // image fills the right 65% of the banner.
            AsyncImage(
                channel.thumbnail.ifBlank { channel.avatar },
                null,
                contentScale = ContentScale.Crop,
                alignment = Alignment.Center,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxWidth(0.65f)
                    .fillMaxHeight(),
            )
        }
        // Two stacked gradients. The horizontal one is solid Ink up to 35% behind the text and
        // fades to clear by 82%, so the image shows on the right. The vertical one darkens the top
        // slightly and ends in solid Ink, blending the banner into the background below.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to ink,
                        0.35f to ink,
                        0.56f to ink.copy(alpha = 0.56f),
                        0.82f to ink.copy(alpha = 0f),
                        1f to ink.copy(alpha = 0.12f),
                    ),
                )
                .background(
                    Brush.verticalGradient(
                        0f to ink.copy(alpha = 0.45f),
                        0.24f to ink.copy(alpha = 0f),
                        0.7f to ink.copy(alpha = 0.06f),
                        1f to ink,
                    ),
                )
        )
        Column(
            Modifier.align(Alignment.CenterStart).padding(start = margin).width(450.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Counts appear only when non-negative. A blank category is omitted.
                if (channel.live) {
                    Badge("LIVE", red)
                    if (channel.viewers >= 0) Label("${formatCount(channel.viewers)} watching", 13, bold = true)
                    if (channel.category.isNotBlank()) Label(channel.category, 13, muted)
                } else {
                    Badge("Offline", surface)
                    if (channel.followers >= 0) Label("${formatCount(channel.followers)} followers", 13, muted)
                }
            }
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill = false lets a long name shrink and ellipsize, leaving room
                // for the verified icon, without stretching short names.
                Label(
                    channel.name,
                    39,
                    modifier = Modifier.weight(1f, fill = false),
                    display = true,
                    maxLines = 1,
                )
                if (channel.verified) {
                    Icon(
                        Icons.Default.CheckCircle,
                        "Verified",
                        Modifier.padding(start = 8.dp).size(21.dp),
                        lime,
                    )
                }
            }
            // hidden is checked first, so a live mature stream never shows its title when mature
            // content is off.
            Label(
                when {
                    hidden -> "Mature streams are hidden in Settings."
                    channel.live -> channel.title
                    else -> channel.bio.ifBlank { "Check back later for the next live stream." }
                },
                15,
                maxLines = 2,
                modifier = Modifier.padding(top = 4.dp).width(396.dp),
            )
            Spacer(Modifier.height(17.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // The focus requester goes to "Watch live" when the channel is playable, and
                // otherwise to the favourite button. This means it always has exactly one target,
                // even for offline or hidden channels.
                if (playable) {
                    Action("Watch live", Icons.Default.PlayArrow, Modifier.focusRequester(focus), true, onPlay)
                }
                FavouriteAction(library, channel, Modifier.let { if (playable) it else it.focusRequester(focus) })
                // The Channel button appears only when the caller supplies onChannel.
                onChannel?.let { Action("Channel", Icons.Default.Person, onClick = it) }
            }
        }
    }
}

/**
 * A click plays and a long press opens the channel. The LIVE badge is drawn regardless of
 * channel.live. Focus shows as a Lime border and a Lime channel name.
 */
@Composable
fun StreamTile(
    channel: Channel,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit = {},
    onChannel: () -> Unit,
    onPlay: () -> Unit,
) = Control(
    onPlay,
    modifier,
    onLongClick = onChannel,
    onFocus = onFocus,
) { focused ->
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(tile)
                .background(surface),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(channel.thumbnail, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Badge("LIVE", red)
                if (channel.viewers >= 0) Badge(formatCount(channel.viewers))
            }
            // Drawn after the image inside the clipped box, so the border sits on top of the
            // thumbnail.
            if (focused) {
                Box(Modifier.matchParentSize().border(3.dp, lime, tile))
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(channel, 30)
            Column(Modifier.padding(start = 8.dp)) {
                Label(channel.name, 15, if (focused) lime else snow, true)
                // A blank category falls back to the stream title.
                Label(channel.category.ifBlank { channel.title }, 12, muted)
            }
        }
    }
}

/**
 * When known is false, the subtitle reads "View channel" and no LIVE badge is shown. Otherwise, a
 * live channel shows its category (or "Live now") plus the badge, and any other shows "Offline".
 * Focus swaps the fill to Snow with Ink text.
 */
@Composable
fun ChannelTile(channel: Channel, known: Boolean = true, onClick: () -> Unit) {
    Control(onClick) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (focused) snow else surface, tile)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(channel, 40)
            Column(Modifier.weight(1f)) {
                Label(channel.name, 15, bold = true, color = if (focused) ink else snow)
                Label(
                    when {
                        !known -> "View channel"
                        channel.live -> channel.category.ifBlank { "Live now" }
                        else -> "Offline"
                    },
                    12,
                    if (focused) ink else muted,
                )
            }
            if (known && channel.live) Badge("LIVE", red)
        }
    }
}

/**
 * Title and body are each capped at two lines. A blank body is skipped, and the button appears
 * only when an action label is given.
 */
@Composable
fun Message(title: String, body: String = "", action: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = margin, vertical = 38.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Label(title, 20, bold = true, maxLines = 2)
        if (body.isNotBlank()) Label(body, 15, muted, maxLines = 2)
        if (action != null) Action(action, onClick = onAction)
    }
}
