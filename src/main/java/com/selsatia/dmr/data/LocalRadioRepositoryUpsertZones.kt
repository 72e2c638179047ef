/*
 * Builds a suspend block that, when invoked, validates every zone and rejects duplicate positions
 * before upserting all zones together.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.Zone

fun LocalRadioRepository.upsertZonesBlock(zones: List<Zone>): suspend () -> Unit = {
    zones.forEach { zone ->
        requireValid(RadioValidation.zone(zone), "Invalid zone")
    }
    require(zones.map { it.position }.distinct().size == zones.size) {
        "Zone positions must be unique."
    }
    database.zoneDao().upsertAll(zones.map { it.toEntity() })
}
