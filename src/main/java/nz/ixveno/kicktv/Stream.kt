/*
 * Pairs a channel with a URL string; data-class equality compares both.
 */
package nz.ixveno.kicktv

data class Stream(val channel: Channel, val url: String)
