/*
 * Connection states that the cellular media runtime reports in its status.
 */
package com.selsatia.dmr.account

enum class AccountCellularMediaConnection {
    DISCONNECTED,
    CONNECTING,
    READY,
    RECONNECTING,
    FAULT,
}
