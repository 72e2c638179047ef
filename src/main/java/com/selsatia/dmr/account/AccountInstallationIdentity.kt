/*
 * Single-method source of an AccountDeviceRegistration value.
 */
package com.selsatia.dmr.account

internal interface AccountInstallationIdentity {
    fun deviceRegistration(): AccountDeviceRegistration
}
