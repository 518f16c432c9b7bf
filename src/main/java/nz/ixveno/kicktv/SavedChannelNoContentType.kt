/*
 * Content-type function that gives null for every saved channel.
 */
package nz.ixveno.kicktv

internal object SavedChannelNoContentType : (Any?) -> Any? {
    override fun invoke(channel: Any?): Nothing? = null
}
