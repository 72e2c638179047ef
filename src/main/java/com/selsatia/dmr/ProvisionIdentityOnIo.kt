/*
 * Runs device provisioning for the view model on the IO dispatcher and returns the persisted
 * identity.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.identity.PersistedDeviceIdentity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.provisionIdentityOnIo(ownedPayload: ByteArray): PersistedDeviceIdentity =
    withContext(Dispatchers.IO) {
        // Exceptions thrown here reach the caller of provisionIdentityOnIo.
        deviceProvisioningClient.provisionAndClear(ownedPayload)
    }
