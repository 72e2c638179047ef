/*
 * Grades how a capability is known: unknown, from public API documentation, or firmware-verified.
 */
package com.selsatia.dmr.core.model

enum class CapabilityEvidence { UNKNOWN, PUBLIC_API_DOCUMENTATION, FIRMWARE_VERIFIED }
