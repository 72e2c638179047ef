package com.selsatia.dmr.account

/**
 * Supplies room instances; create takes no connection details, so connect is a separate step.
 */
internal interface AccountCellularRoomFactory {
    fun create(): AccountCellularRoom
}
