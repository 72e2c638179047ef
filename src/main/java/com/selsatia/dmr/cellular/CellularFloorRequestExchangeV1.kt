/*
 * Same shape as the release exchange: posts a JSON body with a session and relay binding token,
 * returning Result<Any?>.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

internal fun interface CellularFloorRequestExchangeV1 {
    suspend fun post(
        body: JSONObject,
        session: CellularControlSessionV1,
        relayBindingToken: String,
    ): Result<Any?>
}
