/*
 * Plays a live channel or a replay full screen under remote-key control, using one ExoPlayer kept
 * for as long as this window is composed. Playback events reach a Player.Listener, which writes
 * Compose state such as loading, playing, ended, ratio, tracks and caption. That state picks what
 * is drawn over the video: an error panel, a loading column, a paused badge or a bottom bar.
 * Separate effects load the stream again each time a retry counter changes. Others apply the
 * subtitle and quality choices through track selection, move focus, hide overlays after a delay
 * and poll the position every second.
 */
package nz.ixveno.kicktv

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * watch.replay sets the mode. When it is null the stream is live, which enables the channel keys,
 * the Go live action and a jump back to the live edge on resume. Otherwise seeking, the progress
 * bar and saved progress are enabled.
 */
@Composable
fun PlayerWindow(
    watch: Watch,
    library: Library,
    onExit: () -> Unit,
    onChannel: (Channel) -> Unit,
    changeChannel: (Int) -> Unit
) {
    var controls by remember { mutableStateOf(false) }
    // A non-null value means the error panel replaces the other overlays and takes focus, and Back
    // leaves the player.
    var problem by remember { mutableStateOf<String?>(null) }
    // Back closes the controls first; otherwise it leaves the player.
    Fullscreen({
        if (controls && problem == null) controls = false else onExit()
    }) {
        val ctx = LocalContext.current
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Built once per composition. Passing true with the audio attributes lets the player
        // handle audio focus. The noisy-audio flag makes it pause when output becomes noisy, such
        // as headphones being unplugged.
        val player = remember {
            ExoPlayer.Builder(ctx).build().apply {
                setAudioAttributes(AudioAttributes.DEFAULT, true)
                setHandleAudioBecomingNoisy(true)
            }
        }
        // The focus effect keyed on controls and problem chooses one of these three requesters.
        val primary = remember { FocusRequester() }
        val controlReq = remember { FocusRequester() }
        val errorReq = remember { FocusRequester() }
        val replay = watch.replay
        var channel by remember { mutableStateOf(watch.channel) }
        var loading by remember { mutableStateOf(true) }
        var playing by remember { mutableStateOf(false) }
        var ended by remember { mutableStateOf(false) }
        // Set on the first STATE_READY and cleared on each load, so a stream that never became
        // ready writes no progress.
        var started by remember { mutableStateOf(false) }
        // The position shown in the bar. Seek writes it, and the poll refreshes it only while the
        // controls or the seek banner are visible.
        var playhead by remember { mutableLongStateOf(0L) }
        // Starts from the replay's stored duration, or 0 when live, and is replaced by the
        // player's duration once that is known.
        var total by remember { mutableLongStateOf(replay?.duration ?: 0L) }
        var ratio by remember { mutableFloatStateOf(16f / 9f) }
        var retry by remember { mutableIntStateOf(0) }
        // Counts key-down events. As a key of both hide timers, each press restarts their
        // countdown.
        var keyPresses by remember { mutableIntStateOf(0) }
        var quality by remember { mutableStateOf("") }
        var tracks by remember { mutableStateOf(emptyList<String>()) }
        // Holds the chosen caption language, or null when captions are off.
        var captionLanguage by remember { mutableStateOf<String?>(null) }
        var caption by remember { mutableStateOf("") }
        // True while the time bar shows without the action row, after a seek made with the
        // controls hidden.
        var seeking by remember { mutableStateOf(false) }

        // A finished replay is stored as watched from the start.
        fun saveProgress() {
            if (replay != null && started) {
                library.progress(replay, if (ended) 0L else player.currentPosition)
            }
        }

        // The target is clamped to 0..total. For example, position 10,000 ms with a delta of
        // −15,000 gives 0, and position 110,000 with total 120,000 and +15,000 gives 120,000.
        fun seek(delta: Long) {
            if (replay != null) {
                playhead = (player.currentPosition + delta).coerceIn(0L, total)
                player.seekTo(playhead)
                if (!controls) seeking = true
            }
        }

        // Keyed on the player and the lifecycle, so the setup runs once per player. The onDispose
        // block runs when the window leaves composition or the lifecycle owner changes.
        DisposableEffect(player, lifecycle) {
            val session = MediaSession.Builder(ctx, player).build()
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Each state change resets both loading and ended, so they are never true at
                    // the same time.
                    loading = playbackState == Player.STATE_BUFFERING
                    ended = playbackState == Player.STATE_ENDED
                    if (playbackState == Player.STATE_READY) {
                        started = true
                        problem = null
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                }

                override fun onPlayerError(error: PlaybackException) {
                    loading = false
                    // Falls back to the error code name when the exception has no message.
                    problem = error.message ?: error.errorCodeName
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // A zero width or height is skipped so the aspect ratio never divides by zero.
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        // Applies the pixel aspect ratio. For example, 1440×1080 with a pixel
                        // ratio of 1.333 gives about 1.78, and the quality label reads "1080p".
                        ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                        quality = "${videoSize.height}p"
                    }
                }

                override fun onTracksChanged(update: Tracks) {
                    // Reads the language of the first format in each text group and drops groups
                    // with no language. Duplicates are removed, so two English groups give one
                    // entry.
                    tracks = update.groups
                        .filter { it.type == C.TRACK_TYPE_TEXT }
                        .mapNotNull { it.getTrackFormat(0).language }
                        .distinct()
                }

                override fun onCues(cueGroup: CueGroup) {
                    // Cues without text add empty lines, and the blank check further down hides an
                    // all-empty caption.
                    caption = cueGroup.cues.joinToString("\n") { it.text ?: "" }
                }
            }

            player.addListener(listener)
            // Records at pause whether playback was requested, so resume restarts only what was
            // playing.
            var resumePlaying = false
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> {
                        resumePlaying = player.playWhenReady
                        player.pause()
                        saveProgress()
                    }
                    Lifecycle.Event.ON_RESUME -> if (resumePlaying) {
                        // A live stream jumps back to its default position after a pause, while a
                        // replay continues where it stopped.
                        if (replay == null) player.seekToDefaultPosition()
                        player.play()
                    }
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            onDispose {
                // The observer is removed first so no pause callback runs against a released
                // player. Progress is saved while the player still reports its position, and the
                // session is released before the player it wraps.
                lifecycle.removeObserver(observer)
                saveProgress()
                player.removeListener(listener)
                session.release()
                player.release()
            }
        }

        LaunchedEffect(captionLanguage) {
            // Clearing the caption stops the old text from staying on screen after the language
            // changes.
            caption = ""
            // Turning captions off disables text tracks entirely. Otherwise the chosen language
            // becomes the preferred text language.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, captionLanguage == null)
                .setPreferredTextLanguage(captionLanguage)
                .build()
        }
        LaunchedEffect(library.quality) { capVideoHeight(library, player) }
        // Runs when first composed and again each time retry changes. It resets the overlays and
        // loads the stream from the start.
        LaunchedEffect(retry) {
            problem = null
            controls = false
            loading = true
            started = false
            try {
                player.setMediaItem(MediaItem.fromUri(library.stream(watch)), replay?.let(library::resume) ?: C.TIME_UNSET)
                player.prepare()
                // Playback starts only if the lifecycle is resumed, so a load done while the
                // screen is not resumed stays paused.
                player.playWhenReady = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loading = false
                problem = e.message ?: e.javaClass.simpleName
            }
        }
        LaunchedEffect(controls, problem) {
            // runCatching covers a requester whose target is not attached yet, since requestFocus
            // throws in that case.
            runCatching { requestPlayerFocus(errorReq, controlReq, primary, problem, controls) }
        }

        LaunchedEffect(controls, keyPresses, playing) {
            // The controls auto-hide only while playing; while paused they stay up. A key press or
            // a change in playing restarts the 6 s wait.
            if (controls && playing) {
                delay(6_000L)
                controls = false
            }
        }

        LaunchedEffect(seeking, keyPresses) {
            if (seeking) {
                delay(2_500L)
                seeking = false
            }
        }
        // Runs for the player's lifetime. Because progress is saved every second, at most about a
        // second of replay progress is lost. The TIME_UNSET check keeps total from taking the
        // unset value while the duration is unknown.
        LaunchedEffect(player) {
            while (true) {
                if (controls || seeking) playhead = player.currentPosition
                if (player.duration != C.TIME_UNSET) total = player.duration
                saveProgress()
                delay(1_000L)
            }
        }

        // Installed with onPreviewKeyEvent, so it sees keys before the focused children do.
        // Returning false passes the key on, which is how arrows and center reach the actions
        // while the controls are open.
        val handleKey: (KeyEvent) -> Boolean = handler@{ event ->
            if (event.type != KeyEventType.KeyDown) return@handler false
            keyPresses++
            when (event.key) {
                Key.MediaPlayPause -> {
                    player.togglePlayback()
                    true
                }
                Key.MediaStop -> {
                    onExit()
                    true
                }
                // The channel keys only act on live streams. During a replay they return false so
                // the key passes on.
                Key.ChannelUp -> if (replay == null) {
                    changeChannel(1)
                    true
                } else false
                Key.ChannelDown -> if (replay == null) {
                    changeChannel(-1)
                    true
                } else false
                // Left and right seek only while the controls are hidden and there is no error.
                // With the controls open they fall through and move focus between actions.
                Key.DirectionLeft, Key.MediaRewind -> if (!controls && problem == null && replay != null) {
                    seek(-15_000L)
                    true
                } else false
                Key.DirectionRight, Key.MediaFastForward -> if (!controls && problem == null && replay != null) {
                    seek(15_000L)
                    true
                } else false
                Key.DirectionCenter, Key.Enter -> if (!controls && problem == null) {
                    controls = true
                    true
                } else false
                else -> false
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onPreviewKeyEvent(handleKey),
            contentAlignment = Alignment.Center
        ) {
            // A plain focus target keeps remote key events on the screen while the controls are hidden.
            Box(
                Modifier.fillMaxSize().focusRequester(primary)
                    .focusable(!controls && problem == null)
            )
            // The factory attaches the surface once. The update block runs again on recomposition,
            // keeping the screen awake only while playing or buffering without an error.
            AndroidView(
                factory = { context -> SurfaceView(context).also { view -> player.setVideoSurfaceView(view) } },
                modifier = Modifier.aspectRatio(ratio),
                update = { view -> view.keepScreenOn = problem == null && (playing || loading) }
            )

            // Captions are raised to 148 dp while the bar or the seek banner shows, so they sit
            // above it.
            if (captionLanguage != null && caption.isNotBlank() && problem == null) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = if (!controls && !seeking) 32.dp else 148.dp)
                        .widthIn(max = 720.dp)
                        .background(Color.Black.copy(alpha = 0.8f))
                        .padding(7.dp)
                ) {
                    Label(caption, 20, maxLines = 3)
                }
            }

            // A local copy lets the null check smart-cast the error for the panel below.
            val error = problem
            if (error != null) {
                Column(
                    Modifier.fillMaxSize().background(ink),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Label(channel.name, 28, bold = true)
                    Label(error, 16, muted, maxLines = 2, modifier = Modifier.padding(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Increasing retry restarts the load effect, which clears the error and
                        // loads the stream again.
                        Action("Try again", Icons.Default.Refresh, Modifier.focusRequester(errorReq)) { retry++ }
                        Action("Quality ${library.quality.label}", onClick = library::cycleQuality)
                        Action("Channel") { onChannel(channel) }
                        Action("Back", onClick = onExit)
                    }
                }
            } else if (loading) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Busy()
                    Label(channel.name, 21, bold = true)
                }
            } else if (!playing && !controls && !seeking) {
                Badge("Paused")
            }
            // The seek banner reuses this bar. Only the info row and time bar show, because the
            // action row also needs controls.
            if (error == null && (controls || seeking)) {
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.94f))
                            )
                        )
                        .padding(start = margin, top = 76.dp, end = margin, bottom = 26.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (replay == null) Badge("LIVE", red)
                        Label(channel.name, 21, bold = true)
                        Label(replay?.title ?: channel.title, 14, modifier = Modifier.weight(1f))
                        Label(quality, 13, muted)
                    }
                    if (replay != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Label(formatTime(playhead), 13)
                            // coerceAtLeast(1) avoids dividing by zero before the duration is
                            // known. For example, playhead 30,000 with total 120,000 gives 0.25.
                            LinearProgressIndicator(
                                progress = playhead.toFloat() / total.coerceAtLeast(1L),
                                modifier = Modifier.weight(1f),
                                color = lime,
                                backgroundColor = surface
                            )
                            Label(formatTime(total), 13)
                        }
                    }
                    if (controls) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action(
                                if (ended) "Replay" else if (playing) "Pause" else "Play",
                                if (playing) null else Icons.Default.PlayArrow,
                                Modifier.focusRequester(controlReq)
                            ) { player.togglePlayback() }
                            if (replay == null) {
                                Action("Go live") {
                                    // Jumps to the live edge, resumes playback and closes the
                                    // controls.
                                    player.seekToDefaultPosition()
                                    player.play()
                                    controls = false
                                }
                            } else {
                                Action("\u221215s") { seek(-15_000L) }
                                Action("+15s") { seek(15_000L) }
                                Action("Restart") {
                                    // The playhead state is not set here. The poll refreshes it
                                    // within a second while the controls are open.
                                    player.seekTo(0L)
                                    player.play()
                                }
                            }
                            Action("Quality ${library.quality.label}", onClick = library::cycleQuality)
                            if (tracks.isNotEmpty()) {
                                // Shows the chosen code in upper case, for example "en" as "EN",
                                // or "off" when captions are off.
                                val current = captionLanguage?.uppercase(Locale.ROOT) ?: "off"
                                Action("CC $current") {
                                    // Steps through the caption languages and then back to off.
                                    val position = tracks.indexOf(captionLanguage)
                                    // indexOf(null) returns −1, so from off the first language is
                                    // chosen. After the last language getOrNull returns null,
                                    // which turns captions off.
                                    captionLanguage = tracks.getOrNull(position + 1)
                                }
                            }
                            FavouriteAction(library, channel)
                            Action("Channel") { onChannel(channel) }
                            if (replay == null) Action("Exit", onClick = onExit)
                        }
                    }
                }
            }
        }
    }
}

/**
 * An ended player is restarted from its default position. Otherwise the check uses playWhenReady,
 * not isPlaying, so a player that is buffering with play requested is paused rather than played
 * again.
 */
private fun Player.togglePlayback() {
    when {
        playbackState == Player.STATE_ENDED -> {
            seekToDefaultPosition()
            play()
        }
        playWhenReady -> pause()
        else -> play()
    }
}
