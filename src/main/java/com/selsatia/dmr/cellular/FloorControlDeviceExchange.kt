/*
 * Adapts one CellularHttpsControlClientV1 to CellularFloorControlExchangeV1 by plain delegation.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

/** Binds floor-control HTTPS exchanges to one [CellularHttpsControlClientV1] instance. */
internal class FloorControlDeviceExchange(
    private val client: CellularHttpsControlClientV1,
) : CellularFloorControlExchangeV1 {
    /**
     * Passes the caller's URL, body, session and bearer straight to postDevice and returns its
     * Result unchanged.
     */
    override suspend fun post(
        url: String,
        jsonBody: JSONObject,
        session: CellularControlSessionV1,
        deviceBearer: String,
    ): Result<Any?> = client.postDevice(url, jsonBody, session, deviceBearer)
}
