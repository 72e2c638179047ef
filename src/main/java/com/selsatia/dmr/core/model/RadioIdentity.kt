/*
 * Describes a radio; manufacturer and model are required, and the other fields may be null.
 */
package com.selsatia.dmr.core.model

data class RadioIdentity(
    val manufacturer: String,
    val model: String,
    val serialNumber: String?,
    val moduleFirmware: String?,
    val protocolVersion: String?,
)
