/*
 * Decides whether a narrowband Opus profile can be used, by combining a cellular acceptance check
 * with fixed codec capability flags and a set of supported profiles. Both overloads require every
 * capability flag to be true, the profile to validate, and the profile to be in the supported set;
 * they differ only in which acceptance check runs first.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant
import java.util.Collections
import java.util.LinkedHashSet

class NarrowbandOpusAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    supportedProfiles: Set<NarrowbandOpusProfile>,
    val realOpusCodec: Boolean,
    val encodeSupported: Boolean,
    val decodeSupported: Boolean,
    val memoryOnlyFrames: Boolean,
    val payloadLoggingDisabled: Boolean
) {
    /**
     * Copied into a LinkedHashSet and wrapped read-only, so later changes to the caller's set do
     * not alter what is accepted, and iteration keeps the caller's order.
     */
    val supportedProfiles: Set<NarrowbandOpusProfile> =
        Collections.unmodifiableSet(LinkedHashSet(supportedProfiles))

    /**
     * The acceptance check runs first and && short-circuits, so the flags and profile validation
     * are evaluated only after it passes.
     */
    fun accepts(profile: NarrowbandOpusProfile): Boolean =
        acceptance.isAcceptedMediaComponent() &&
            realOpusCodec &&
            encodeSupported &&
            decodeSupported &&
            memoryOnlyFrames &&
            payloadLoggingDisabled &&
            profile.isValid &&
            profile in supportedProfiles

    /**
     * Same rule as the other overload, but acceptance is judged against the execution context,
     * backend configuration and time given.
     */
    fun accepts(
        profile: NarrowbandOpusProfile,
        execution: CellularExecutionContextV1,
        backend: CellularBackendConfiguration,
        now: Instant
    ): Boolean =
        acceptance.isAcceptedForExecutionV1(execution, backend, now) &&
            realOpusCodec &&
            encodeSupported &&
            decodeSupported &&
            memoryOnlyFrames &&
            payloadLoggingDisabled &&
            profile.isValid &&
            profile in supportedProfiles
}
