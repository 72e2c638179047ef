/*
 * Checks that ProductionAccountRepository turns away a blank email before it touches the API or
 * the session store. The API is a dynamic proxy that logs each method name and then throws, so any
 * call would show up in calls and also break the sign-in.
 */
package com.selsatia.dmr.account

import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProductionAccountRepositoryTest {
    private val calls = mutableListOf<String>()

    // Records every call; a rejected sign-in must make none.
    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountApiClient::class.java)) { _, method, _ ->
        calls += method.name
        error("unexpected ${method.name}")
    } as AccountApiClient

    private val store = MemoryStore()
    private val repository = ProductionAccountRepository(api, store, object : AccountInstallationIdentity {
        override fun deviceRegistration() = AccountDeviceRegistration("0b1c2d3e-0000-4000-8000-000000000003", "Phone", appVersion = null)
    }, AccountCellularRevocationBarrier())

    @Test
    fun rejectedSignInLeavesNoSessionAndReportsError() = runBlocking {
        // The email is a single space and the password is non-empty, so only the email check can
        // stop the sign-in.
        repository.signIn(" ", "secret")
        assertNull(store.session)
        assertEquals(emptyList<String>(), calls)
        // The refusal is reported through the repository's state flow, not by throwing.
        assertEquals("Enter your email address.", repository.state.value.error)
    }
}
