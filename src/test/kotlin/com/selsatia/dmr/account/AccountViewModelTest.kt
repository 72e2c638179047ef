package com.selsatia.dmr.account

import android.os.Looper
import com.selsatia.dmr.core.identity.InMemorySignedConfigurationReceiptStore
import com.selsatia.dmr.core.identity.InMemorySignedConfigurationReplayStore
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.selectTalkgroupReference
import java.lang.reflect.Proxy
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    private val user = LinkdAccountUser("0b1c2d3e-0000-4000-8000-000000000001", "a@example.com", "alice", "Alice", true, true, "2026-01-01T00:00:00Z")
    private val device = LinkdAccountDevice("0b1c2d3e-0000-4000-8000-000000000002", "0b1c2d3e-0000-4000-8000-000000000003", "Phone", "android", null, "now", "now", true)
    private val ops = LinkdCloudTalkgroup("0b1c2d3e-0000-4000-8000-000000000004", "Ops", null, LinkdTalkgroupRole.OWNER, 1, "now")
    private val crew = LinkdCloudTalkgroup("0b1c2d3e-0000-4000-8000-000000000005", "Crew", null, LinkdTalkgroupRole.MEMBER, 2, "now")
    private val session = AccountSession("a".repeat(43), Instant.now().plusSeconds(3600), user)
    private var profileUser = user
    private var talkgroups = listOf(ops)
    private val calls = mutableListOf<String>()

    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountApiClient::class.java)) { _, method, _ ->
        calls += method.name
        when (method.name) {
            "signIn" -> AccountAuthenticationResult(session, device, null)
            "listTalkgroups" -> talkgroups
            "listDevices" -> listOf(device)
            "listMembers" -> emptyList<LinkdTalkgroupMember>()
            "currentRadioProfile" -> AccountRadioProfile(profileUser, LinkdRadioCapabilities.Unavailable)
            "acceptInvite" -> crew.also { talkgroups = listOf(ops, crew) }
            else -> Unit
        }
    } as AccountApiClient

    private val repository = ProductionAccountRepository(api, MemoryStore(), object : AccountInstallationIdentity {
        override fun deviceRegistration() = AccountDeviceRegistration(device.installationId, "Phone", appVersion = null)
    }, AccountCellularRevocationBarrier())

    private val viewModel = AccountViewModel(
        repository,
        AccountCellularPttEngineV1(repository, UnavailableAccountCellularMediaRuntime()),
        SignedConfigurationVerifier(InMemorySignedConfigurationReplayStore()),
        InMemorySignedConfigurationReceiptStore(),
    )

    // Sign-in reads the device registration on Dispatchers.IO, then resumes on the main looper.
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun signIn() {
        viewModel.signIn("a@example.com", "secret")
        idleUntil { viewModel.state.value.authentication == AccountAuthenticationState.SIGNED_IN }
    }

    @Test
    fun signInThenRefreshTakesTheServerProfile() {
        signIn()
        assertEquals(AccountAuthenticationState.SIGNED_IN, viewModel.state.value.authentication)
        assertEquals(ops.id, viewModel.state.value.selectedTalkgroupId)

        profileUser = user.copy(displayName = "Alice B")
        viewModel.refresh()
        idleUntil { viewModel.state.value.user?.displayName == "Alice B" }
        assertEquals("Alice B", viewModel.state.value.user?.displayName)
    }

    @Test
    fun selectingATalkgroupMovesCellularAuthorizationToIt() {
        talkgroups = listOf(ops, crew)
        signIn()
        // With two groups sign-in selects none, so no cellular access is authorized yet.
        assertNull(viewModel.cellularAuthorization.value)
        viewModel.selectTalkgroupReference()(crew.id)
        idleUntil { viewModel.cellularAuthorization.value?.talkgroupId == crew.id }
        assertEquals(crew.id, viewModel.state.value.selectedTalkgroupId)
        assertEquals(crew.id, viewModel.cellularAuthorization.value?.talkgroupId)
    }

    @Test
    fun acceptedInviteJoinsAndSelectsTheTalkgroup() {
        signIn()
        viewModel.acceptInvite("abcDEF0123456789_-abcDEF0123456789_-abcdefg")
        idleUntil { viewModel.state.value.selectedTalkgroupId == crew.id }
        assertTrue("acceptInvite" in calls)
        assertEquals(crew.id, viewModel.state.value.selectedTalkgroupId)
        assertEquals("Crew joined.", viewModel.state.value.notice)
    }
}
