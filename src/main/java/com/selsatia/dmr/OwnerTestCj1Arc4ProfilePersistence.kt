/*
 * Suspending storage for one keyless privacy profile; get may return null.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile

internal interface OwnerTestCj1Arc4ProfilePersistence {
    suspend fun get(): PrivacyProfile?
    suspend fun upsert(profile: PrivacyProfile)
    suspend fun delete()
}
