package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

/**
 * Opens a link for one session request and device identity, reporting failure through the returned
 * Result.
 */
public interface AndroidMeshLinkAdapter {
    public val kind: AndroidMeshLinkKind
    public val supportedCallTypes: Set<CommunicationCallType>

    /**
     * Adapter-specific implementation capabilities. Adapters that do not
     * override this report the default capabilities.
     */
    public val implementationCapabilities: MeshAdapterImplementationCapabilities
        get() = MeshAdapterImplementationCapabilities()

    public suspend fun open(
        request: MeshSessionRequest,
        identity: MeshDeviceIdentity,
    ): Result<OpenedAndroidMeshLink>
}
