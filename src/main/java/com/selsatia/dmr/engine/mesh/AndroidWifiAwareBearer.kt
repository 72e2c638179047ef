/*
 * Hashes a network ID into Wi-Fi Aware service names and symmetric pair keys, and checks whether a
 * beacon has expired.
 */
package com.selsatia.dmr.engine.mesh

import java.security.MessageDigest

private const val MAX_AWARE_PEERS = 64

internal fun awareServiceName(networkId: String): String =
  "linkd-dmr-${sha256(networkId).take(16)}"

/**
 * Sorting the two node IDs makes the key identical whichever peer computes it.
 */
internal fun awarePsk(networkId: String, firstNode: String, secondNode: String): String =
  sha256("$networkId\u0000${listOf(firstNode, secondNode).sorted()[0]}\u0000${listOf(firstNode, secondNode).sorted()[1]}").take(32)

private fun sha256(value: String): String =
  MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Half-open window: at exactly expiresAtMs the beacon already counts as expired.
 */
internal fun isBearerDiscoveryBeaconCurrent(expiresAtMs: Long, nowMs: Long): Boolean =
  nowMs in 0..<expiresAtMs
