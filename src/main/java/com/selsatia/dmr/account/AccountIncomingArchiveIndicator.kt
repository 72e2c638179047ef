/*
 * show may return a generation number that hide accepts; hide's generation defaults to null.
 */
package com.selsatia.dmr.account

internal interface AccountIncomingArchiveIndicator {
    fun available(): Boolean
    fun show(): Long?
    fun hide(generation: Long? = null)
}
