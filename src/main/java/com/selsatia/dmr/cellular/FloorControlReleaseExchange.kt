/*
 * Adapts one CellularHttpsControlClientV1 to CellularFloorReleaseExchangeV1 by plain delegation.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

/**
 * Binds floor-release HTTPS exchanges to one [CellularHttpsControlClientV1] instance.
 */
internal class FloorControlReleaseExchange(
    private val client: CellularHttpsControlClientV1,
) : CellularFloorReleaseExchangeV1 {
    /**
     * Takes no URL, unlike the device exchange; body, session and bearer go to
     * postFloorReleaseTeardown, whose Result is returned unchanged.
     */
    override suspend fun post(
        jsonBody: JSONObject,
        session: CellularControlSessionV1,
        deviceBearer: String,
    ): Result<Any?> = client.postFloorReleaseTeardown(jsonBody, session, deviceBearer)
}
