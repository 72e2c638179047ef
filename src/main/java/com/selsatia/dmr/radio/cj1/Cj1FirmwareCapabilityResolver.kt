/*
 * Chooses radio capabilities for a module. An exact firmware-string match in the verified map wins
 * and is tagged firmware-verified. Otherwise, including when the firmware is null, the public-API
 * set is tagged as documentation evidence.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.CapabilityEvidence
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioIdentity

class Cj1FirmwareCapabilityResolver(
    private val verifiedByExactFirmware: Map<String, RadioCapabilities> = emptyMap(),
) {
    fun resolve(identity: RadioIdentity, publicApiOnly: RadioCapabilities): RadioCapabilities {
        val verified = identity.moduleFirmware?.let(verifiedByExactFirmware::get)
        return verified?.copy(evidence = CapabilityEvidence.FIRMWARE_VERIFIED)
            ?: publicApiOnly.copy(evidence = CapabilityEvidence.PUBLIC_API_DOCUMENTATION)
    }
}
