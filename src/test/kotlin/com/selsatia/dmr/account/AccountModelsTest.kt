/*
 * Checks the free functions that guard user input: the invite-link parser, the account base URI
 * check and the identifier validators. Each test pairs accepted inputs with a list of near misses
 * that must each throw. The input is passed as the assertThrows message, so a failure names the
 * input that slipped through.
 */
package com.selsatia.dmr.account

import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AccountModelsTest {

    /**
     * The token is 43 characters drawn from letters, digits, underscore and hyphen.
     * isValidOpaqueSessionToken turns false on one character fewer, and also when the lost
     * character is replaced by '=', so both length and alphabet are checked.
     */
    private val token = "abcDEF0123456789_-abcDEF0123456789_-abcdefg"

    @Test
    fun inviteLinkYieldsTokenOnlyFromTheSignupPage() {
        // A bare token is accepted once the surrounding whitespace is trimmed.
        assertEquals(token, extractInviteToken("  $token "))
        assertEquals(token, extractInviteToken("https://signup.example/signup#invite=$token"))
        // An explicit port 443 is treated the same as no port, while port 8443 below is refused.
        assertEquals(token, extractInviteToken("https://signup.example:443/signup#invite=$token"))
        // Each link differs from an accepted form in one way: scheme, host, port, query, user
        // info, a trailing parameter after the token, or not being a link at all.
        listOf(
            "http://signup.example/signup#invite=$token",
            "https://evil.example/signup#invite=$token",
            "https://signup.example:8443/signup#invite=$token",
            "https://signup.example/signup?x=1#invite=$token",
            "https://user@signup.example/signup#invite=$token",
            "https://signup.example/signup#invite=$token&x=1",
            "not a link",
        ).forEach { link ->
            assertThrows(link, IllegalArgumentException::class.java) { extractInviteToken(link) }
        }
    }

    @Test
    fun accountBaseUrlMustBeExactlyTheProductionApi() {
        // A trailing slash is refused below, so the match is exact rather than by prefix.
        requireExactAccountBaseUri(URI("https://accounts.example/api/v1"))
        requireExactAccountBaseUri(URI("https://accounts.example:443/api/v1"))
        listOf(
            "https://accounts.example/api/v1/",
            "http://accounts.example/api/v1",
            "https://accounts.example.evil.test/api/v1",
            "https://accounts.example:8443/api/v1",
            "https://user@accounts.example/api/v1",
            "https://accounts.example/api/v1?debug=1",
            "https://accounts.example/api/v1#x",
        ).forEach { uri ->
            assertThrows(uri, IllegalArgumentException::class.java) { requireExactAccountBaseUri(URI(uri)) }
        }
        // The client checks its base URL and timeout when it is built.
        LinkdAccountApiClient()
        // A different API path is refused when the client is constructed, not on its first
        // request.
        assertThrows(IllegalArgumentException::class.java) { LinkdAccountApiClient("https://accounts.example/api/v2") }
        assertThrows(IllegalArgumentException::class.java) {
            LinkdAccountApiClient(timeout = Duration.ofSeconds(31))
        }
    }

    @Test
    fun identifiersMustBeCanonical() {
        val id = "00000001-0002-0003-0004-000000000005"
        assertEquals(id, canonicalUuid(id))
        // Short groups fail with ACCOUNT_UUID_INVALID, while the canonical form above comes back
        // unchanged.
        assertEquals("ACCOUNT_UUID_INVALID", assertThrows(AccountProtocolException::class.java) { canonicalUuid("1-2-3-4-5") }.code)
        assertEquals(false, isValidOpaqueSessionToken(token.dropLast(1)))
        assertEquals(false, isValidOpaqueSessionToken(token.dropLast(1) + "="))
    }
}
