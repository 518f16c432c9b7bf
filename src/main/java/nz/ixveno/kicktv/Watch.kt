package nz.ixveno.kicktv

/**
 * A channel to watch, with an optional replay.
 */
data class Watch(val channel: Channel, val replay: Replay? = null)
