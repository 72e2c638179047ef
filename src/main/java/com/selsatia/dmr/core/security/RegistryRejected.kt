/*
 * Internal exception that carries the gate reason for a registry rejection.
 */
package com.selsatia.dmr.core.security

internal class RegistryRejected(val reason: PrivacyCapabilityGateReason) : Exception()
