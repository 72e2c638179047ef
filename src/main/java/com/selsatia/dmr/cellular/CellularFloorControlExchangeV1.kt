/*
 * One suspend method posts a named action's JSON body with a session and relay binding token,
 * returning Result<Any?>.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

internal fun interface CellularFloorControlExchangeV1 {
    suspend fun post(
        action: String,
        body: JSONObject,
        session: CellularControlSessionV1,
        relayBindingToken: String,
    ): Result<Any?>
}
