package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import java.lang.reflect.Proxy
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProductionAccountRepositoryTest {
    private val user = LinkdAccountUser("0b1c2d3e-0000-4000-8000-000000000001", "a@example.com", "alice", "Alice", true, true, "2026-01-01T00:00:00Z")
    private val device = LinkdAccountDevice("0b1c2d3e-0000-4000-8000-000000000002", "0b1c2d3e-0000-4000-8000-000000000003", "Phone", "android", null, "now", "now", true)
    private val talkgroup = LinkdCloudTalkgroup("0b1c2d3e-0000-4000-8000-000000000004", "Ops", null, LinkdTalkgroupRole.OWNER, 1, "now")
    private val session = AccountSession("a".repeat(43), Instant.now().plusSeconds(3600), user)
    private val calls = mutableListOf<String>()

    // Answers only the calls sign-in makes; any other call fails the test.
    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountApiClient::class.java)) { _, method, args ->
        calls += method.name
        when (method.name) {
            "signIn" -> AccountAuthenticationResult(session, device, null)
            "listTalkgroups" -> listOf(talkgroup)
            "listDevices" -> listOf(device)
            "listMembers" -> emptyList<LinkdTalkgroupMember>()
            "currentRadioProfile" -> AccountRadioProfile(user, LinkdRadioCapabilities.Unavailable)
            else -> error("unexpected ${method.name} ${args?.size}")
        }
    } as AccountApiClient

    private val store = MemoryStore()
    private val repository = ProductionAccountRepository(api, store, object : AccountInstallationIdentity {
        override fun deviceRegistration() = AccountDeviceRegistration(device.installationId, "Phone", appVersion = null)
    }, AccountCellularRevocationBarrier())

    @Test
    fun signInStoresSessionSelectsTalkgroupAndPublishesAuthorization() = runBlocking {
        repository.signIn(" a@example.com ", "secret")
        assertEquals(session, store.session)
        val state = repository.state.value
        assertEquals(AccountAuthenticationState.SIGNED_IN, state.authentication)
        assertEquals(talkgroup.id, state.selectedTalkgroupId)
        assertEquals("Signed in.", state.notice)
        assertEquals(talkgroup.id, repository.cellularAuthorization.value?.talkgroupId)
    }

    @Test
    fun rejectedSignInLeavesNoSessionAndReportsError() = runBlocking {
        repository.signIn(" ", "secret")
        assertNull(store.session)
        assertEquals(emptyList<String>(), calls)
        assertEquals("Enter your email address.", repository.state.value.error)
    }
}
