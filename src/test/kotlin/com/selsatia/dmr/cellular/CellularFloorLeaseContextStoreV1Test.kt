/*
 * Tests CellularFloorLeaseContextStoreV1, which keeps floor lease contexts by lease id and hands
 * one out for transmit only while every bound value still matches. The fixtures share one lease id
 * across the public lease, the backend lease and the context. The context is valid for 30 seconds
 * from start, inside the lease's 60-second expiry. The first test walks a stored context through a
 * relay mismatch, a revoked permit, a server end and expiry. The second covers refusals at put and
 * removal.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorLease
import com.selsatia.dmr.engine.cellular.CellularLiveTransmitAuthorization
import com.selsatia.dmr.engine.cellular.CellularTransmitOperationPermit
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CellularFloorLeaseContextStoreV1Test {

    private val start = Instant.parse("2026-01-01T10:00:00Z")
    private val route = CellularChannelRoute("channel-1", CommunicationCallType.GROUP, destinationTalkgroupId = 9)
    /**
     * The first test varies relayId on a copy of this binding to show that the stored binding must
     * match exactly.
     */
    private val binding = CellularAuthorizedRelayBindingV1(
        "session-1", "network-1", "relay-1", "region-a", URI("https://relay.invalid"), "policy-1",
        "directory-1", "0".repeat(64), "configuration-1", start.plusSeconds(600), "binding-token",
    )
    /**
     * expiresAt sits 60 seconds after start, the same as the public lease. That sets the limit a
     * context's validUntil may not pass.
     */
    private val backendLease = CellularBackendFloorLeaseV1(
        networkId = "network-1", leaseId = "lease-1", callId = "call-1", sourceRadioId = 1001,
        callType = CommunicationCallType.GROUP, destinationTalkgroupId = 9, destinationRadioId = null,
        priority = 0, emergency = false, term = 1, issuedAt = start, expiresAt = start.plusSeconds(60),
        callStartedAt = start, callDeadlineAt = start.plusSeconds(900), hangTimeMs = 3_000,
        authenticationContextId = "auth-context-1",
    )
    private val publicLease = CellularFloorLease("lease-1", "call-1", 7, "grant-evidence-1", start.plusSeconds(60))
    private val context = CellularFloorLeaseContextV1(
        publicLease, backendLease, route, "floor-session-1", 7, binding, validUntil = start.plusSeconds(30),
    )
    /**
     * active is mutable so the test can revoke the permit and restore it.
     */
    private val permit = object : CellularTransmitOperationPermit {
        override val active = MutableStateFlow(true)
    }
    /**
     * The authorization reuses the same lease, route, floor session id and values as the context.
     * The 1001 matches the backend lease's sourceRadioId.
     */
    private val authorization = CellularLiveTransmitAuthorization(publicLease, route, 1001, "floor-session-1", 7, permit)

    @Test
    fun grantedLeaseAuthorizesTransmitUntilServerEndRevocationOrExpiry() = runBlocking {
        val store = CellularFloorLeaseContextStoreV1()
        // put is given start as the current time, so validUntil is 30 seconds ahead.
        store.put(context, start)
        val during = start.plusSeconds(10)
        assertEquals(context, store.exactTransmitContext(authorization, binding, during))
        // Another relay binding or a revoked permit gets nothing.
        assertNull(store.exactTransmitContext(authorization, binding.copy(relayId = "relay-2"), during))
        permit.active.value = false
        assertNull(store.exactTransmitContext(authorization, binding, during))
        // The permit is restored so the next refusal can come only from the server-end mark.
        permit.active.value = true
        // Once the server ends the lease, transmit is refused while the context is still stored.
        assertEquals(true, store.markServerEnded("lease-1", during))
        assertNull(store.exactTransmitContext(authorization, binding, during))
        assertEquals(context, store.context("lease-1", during))
        // Expiry is exclusive at validUntil.
        assertNull(store.context("lease-1", start.plusSeconds(30)))
    }

    @Test
    fun contextsThatOutliveTheLeaseOrCollideAreRefusedAndReleaseRemoves() = runBlocking {
        val store = CellularFloorLeaseContextStoreV1()
        // validUntil of 61 seconds is one second past the lease expiry, so put refuses it.
        val outliving = context.copy(validUntil = start.plusSeconds(61))
        assertEquals(
            "CELLULAR_FLOOR_LEASE_CONTEXT_INVALID",
            assertThrows(IllegalArgumentException::class.java) { runBlocking { store.put(outliving, start) } }.message,
        )
        store.put(context, start)
        assertEquals(
            "CELLULAR_FLOOR_LEASE_CONTEXT_COLLISION",
            assertThrows(IllegalArgumentException::class.java) {
                // The same lease id with another floor session id is a collision. The first
                // context stays stored, as the remove below returns it.
                runBlocking { store.put(context.copy(floorSessionId = "floor-session-2"), start) }
            }.message,
        )
        // remove returns the context it took out, and lookups then find nothing.
        assertEquals(context, store.remove("lease-1"))
        assertNull(store.context("lease-1", start))
    }
}
