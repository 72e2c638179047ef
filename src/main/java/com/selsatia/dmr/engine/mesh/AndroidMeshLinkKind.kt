/*
 * Lists the mesh link transports that adapters and platform decisions can name.
 */
package com.selsatia.dmr.engine.mesh

public enum class AndroidMeshLinkKind {
    WIFI_AWARE_PREFERRED_WIFI_DIRECT_FALLBACK,
    WIFI_AWARE,
    WIFI_DIRECT,
    LOCAL_WIFI_SOCKET,
    NEARBY_CONNECTIONS_COMPATIBILITY,
}
