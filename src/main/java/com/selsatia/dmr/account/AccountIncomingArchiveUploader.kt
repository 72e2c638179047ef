/*
 * Suspending upload of one AccountIncomingArchive under a session token and authorization lease
 * id.
 */
package com.selsatia.dmr.account

internal interface AccountIncomingArchiveUploader {
    suspend fun upload(
        sessionToken: String,
        authorizationLeaseId: String,
        archive: AccountIncomingArchive,
    )
}
