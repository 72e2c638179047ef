/*
 * Builds the authorization decision from the module firmware, the device model and a public-beta
 * platform check. Every other argument is a fixed literal.
 */
package com.selsatia.dmr

import android.os.Build
import javax.inject.Inject
import javax.inject.Singleton

/** Evaluates CJ1 ARC4 authorization for the connected module firmware. */
@Singleton
internal class OwnerTestCj1Arc4AuthorizationGate @Inject constructor(
    private val bindingDigestProvider: OwnerTestCj1Arc4DeviceBindingDigestProvider
) {
    /**
     * Null firmware is passed through unchanged. A missing Build.MODEL becomes empty text.
     */
    fun evaluate(moduleFirmware: String?): OwnerTestCj1Arc4AuthorizationDecision =
        decideOwnerTestCj1Arc4Authorization(
            true,
            true,
            true,
            1,
            Build.MODEL.orEmpty(),
            "",
            null,
            moduleFirmware,
            true,
            exactPublicBetaCj1PlatformMatches()
        )
}
