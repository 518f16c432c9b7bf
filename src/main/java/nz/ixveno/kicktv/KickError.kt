/*
 * IOException subclass, so handlers for I/O failures also catch Kick errors.
 */
package nz.ixveno.kicktv

import java.io.IOException

class KickError(override val message: String) : IOException(message)
