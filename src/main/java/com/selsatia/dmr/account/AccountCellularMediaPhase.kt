/*
 * Lists six media phases, from Unavailable through LocalHold, with no data or behavior attached.
 */
package com.selsatia.dmr.account

enum class AccountCellularMediaPhase {
    Unavailable,
    Idle,
    Connected,
    Degraded,
    RemoteAudio,
    LocalHold
}
