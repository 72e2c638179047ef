/*
 * Waits until the group cipher's scope expiry time, then has the session expire that group
 * authorization.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.delay

internal class GroupKeyExpiryTask(
    private val cipher: MemoryOnlyMeshGroupCipher,
    private val session: ProductionAndroidMeshLinkSession,
) {
    suspend fun run() {
        // A time already past clamps to zero, so expiry happens at once.
        delay((cipher.scope.expiresAtMs - session.nowMs()).coerceAtLeast(0L))
        session.expireGroupAuthorization(cipher)
    }
}
