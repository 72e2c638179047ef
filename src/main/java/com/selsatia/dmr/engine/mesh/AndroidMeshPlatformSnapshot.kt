/*
 * Captures the device state that the platform policy decides on. Equality covers all seven fields,
 * so equal snapshots compare and hash alike.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections
import java.util.LinkedHashSet

/**
 * Immutable platform decision input. WiFi Direct is tracked by support only.
 */
public class AndroidMeshPlatformSnapshot(
    public val sdkInt: Int,
    public val wifiEnabled: Boolean,
    public val legacyLocationModeEnabled: Boolean,
    public val wifiAwareSupported: Boolean,
    public val wifiAwareAvailable: Boolean,
    public val wifiDirectSupported: Boolean,
    missingRuntimePermissions: Set<String>,
) {
    /**
     * Rejects non-positive SDK levels at construction; sdkInt 0 throws IllegalArgumentException.
     */
    init { require(sdkInt >= 1) }
    /**
     * Copies the caller's set into a new LinkedHashSet that keeps its iteration order, then wraps
     * it read-only, so later changes to the passed set do not reach the snapshot.
     */
    val missingRuntimePermissions: Set<String> = Collections.unmodifiableSet(LinkedHashSet(missingRuntimePermissions))

    override fun equals(other: Any?): Boolean =
        other is AndroidMeshPlatformSnapshot &&
            sdkInt == other.sdkInt &&
            wifiEnabled == other.wifiEnabled &&
            legacyLocationModeEnabled == other.legacyLocationModeEnabled &&
            wifiAwareSupported == other.wifiAwareSupported &&
            wifiAwareAvailable == other.wifiAwareAvailable &&
            wifiDirectSupported == other.wifiDirectSupported &&
            missingRuntimePermissions == other.missingRuntimePermissions

    /**
     * Combines the fields in the same order equals compares them, using the usual multiply-by-31
     * scheme and starting from sdkInt.
     */
    override fun hashCode(): Int {
        var result = sdkInt
        result = 31 * result + wifiEnabled.hashCode()
        result = 31 * result + legacyLocationModeEnabled.hashCode()
        result = 31 * result + wifiAwareSupported.hashCode()
        result = 31 * result + wifiAwareAvailable.hashCode()
        result = 31 * result + wifiDirectSupported.hashCode()
        result = 31 * result + missingRuntimePermissions.hashCode()
        return result
    }
}
