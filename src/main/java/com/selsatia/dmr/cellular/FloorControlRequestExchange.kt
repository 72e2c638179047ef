/*
 * Adapts one CellularHttpsControlClientV1 to CellularFloorRequestExchangeV1 by plain delegation.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

/**
 * Binds request/compensation exchanges to one [CellularHttpsControlClientV1] instance.
 */
internal class FloorControlRequestExchange(
    private val client: CellularHttpsControlClientV1,
) : CellularFloorRequestExchangeV1 {
    /**
     * Takes an idempotency key in place of a device bearer and forwards it with body and session
     * to postFloorRequestForCompensation, returning its Result unchanged.
     */
    override suspend fun post(
        jsonBody: JSONObject,
        session: CellularControlSessionV1,
        idempotencyKey: String,
    ): Result<Any?> = client.postFloorRequestForCompensation(jsonBody, session, idempotencyKey)
}
