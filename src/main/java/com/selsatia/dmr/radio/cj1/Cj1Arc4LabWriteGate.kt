/*
 * Decides whether the lab-only CJ-1 privacy command 0x29 may be issued. All four flags must be
 * true: the compile-time lab build, the runtime request, the listen-lab boundary and the
 * patched-firmware identity.
 */
package com.selsatia.dmr.radio.cj1

object Cj1Arc4LabWriteGate {
    fun requireAllowed(
        compileTimeLabBuild: Boolean,
        runtimeLabRequested: Boolean,
        listenLabBoundaryAuthorized: Boolean,
        patchedFirmwareIdentityAuthorized: Boolean
    ) {
        // Fails with IllegalArgumentException carrying the lab-build message whenever any flag is
        // false, so it has to run before the command is issued.
        require(
            isAllowed(
                compileTimeLabBuild = compileTimeLabBuild,
                runtimeLabRequested = runtimeLabRequested,
                listenLabBoundaryAuthorized = listenLabBoundaryAuthorized,
                patchedFirmwareIdentityAuthorized = patchedFirmwareIdentityAuthorized
            )
        ) {
            "Unverified CJ-1 privacy command 0x29 is unavailable without " +
                "the isolated lab build, its internal command boundary, and " +
                "an allowlisted patched-firmware identity."
        }
    }

    /**
     * Example: a lab build with the runtime request and boundary authorized but an unlisted
     * firmware identity returns false.
     */
    fun isAllowed(
        compileTimeLabBuild: Boolean,
        runtimeLabRequested: Boolean,
        listenLabBoundaryAuthorized: Boolean,
        patchedFirmwareIdentityAuthorized: Boolean
    ): Boolean = compileTimeLabBuild &&
        runtimeLabRequested &&
        listenLabBoundaryAuthorized &&
        patchedFirmwareIdentityAuthorized
}
