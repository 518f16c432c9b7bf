/*
 * Sends focus to one requester by priority: the retry target when a problem message exists, then
 * the play button when controls show, otherwise the screen.
 */
package nz.ixveno.kicktv

import androidx.compose.ui.focus.FocusRequester

/** Puts the keys on each of the three levels; only one of them has composed key handlers at the time. */
internal fun requestPlayerFocus(
    again: FocusRequester,
    playButton: FocusRequester,
    screen: FocusRequester,
    problem: String?,
    controls: Boolean,
) {
    when {
        problem != null -> again.requestFocus()
        controls -> playButton.requestFocus()
        else -> screen.requestFocus()
    }
}
