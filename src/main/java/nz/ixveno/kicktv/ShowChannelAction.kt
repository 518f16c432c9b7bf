/*
 * Click handler that opens the refreshed channel when there is one, and otherwise the saved one.
 */
package nz.ixveno.kicktv

internal class ShowChannelAction(
    private val browser: Browser,
    private val current: Channel?,
    private val saved: Channel,
) : () -> Unit {
    override fun invoke() {
        browser.showChannel(current ?: saved)
    }
}
