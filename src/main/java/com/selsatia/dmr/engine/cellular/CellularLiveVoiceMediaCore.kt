package com.selsatia.dmr.engine.cellular

private const val MAX_OPUS_PACKET_BYTES = 1275
private const val MAX_RADIO_ADDRESS = 16776415

/**
 * A component needs the production flag plus a non-blank implementation id and evidence id.
 */
fun CellularAdapterAcceptance.isAcceptedMediaComponent(): Boolean =
    productionEnabled &&
        implementationId.isNotBlank() &&
        acceptanceEvidenceId.isNotBlank()

/** Opaque ids are 16 to 128 characters and start with a letter or digit. */
fun validCellularOpaqueId(value: String): Boolean =
    value.length in 16..128 &&
        Regex("^[A-Za-z0-9][A-Za-z0-9._:-]*$").matches(value)
