/*
 * Exposes the installation identity's device registration on the repository.
 */
package com.selsatia.dmr.account

internal fun ProductionAccountRepository.deviceRegistrationLookup(): AccountDeviceRegistration {
    return installationIdentity.deviceRegistration()
}
