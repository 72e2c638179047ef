/*
 * Allows a bridge call only when the calling UID is root (0), the shell (2000) or the same UID as
 * this app.
 */
package com.selsatia.dmr.cps

internal object CpsBridgeCallerPolicy {
    const val ROOT_UID = 0
    const val SHELL_UID = 2000

    fun isAllowedUid(callingUid: Int, ownUid: Int): Boolean {
        return callingUid == ROOT_UID || callingUid == SHELL_UID || callingUid == ownUid
    }
}
