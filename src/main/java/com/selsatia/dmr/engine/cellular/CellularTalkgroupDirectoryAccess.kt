/*
 * Enumerates the four access kinds a directory entry can carry.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularTalkgroupDirectoryAccess {
    CERTIFICATE,
    MEMBERSHIP,
    JOINABLE,
    UNAVAILABLE,
}
