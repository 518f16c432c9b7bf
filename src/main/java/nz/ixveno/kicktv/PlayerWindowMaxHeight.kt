/*
 * Applies the chosen quality to an ExoPlayer by rebuilding its track selection parameters, capping
 * only video height and leaving width unlimited.
 */
package nz.ixveno.kicktv

import androidx.media3.exoplayer.ExoPlayer

/** Caps the video track height to the chosen [Library.quality]. */
internal fun capVideoHeight(library: Library, player: ExoPlayer) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setMaxVideoSize(Int.MAX_VALUE, library.quality.height)
        .build()
}
