/*
 * Suspending contract for posting a JSON device action within a control session.
 */
package com.selsatia.dmr.cellular

import org.json.JSONObject

interface CellularAuxiliaryControlClientV1 {
    suspend fun postDevice(
        action: String,
        body: JSONObject,
        session: CellularControlSessionV1,
    ): Result<Any>
}
