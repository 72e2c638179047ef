/*
 * Checks that AccountJsonCodec decodes valid account payloads and refuses bad ones with a specific
 * AccountProtocolException code. Shared fixtures supply a user, a session, an admin intent journal
 * and a builder for floor responses. Each test first parses or round-trips a valid payload. It
 * then changes one field at a time, so each assertion trips a single rule. The tests run under
 * Robolectric so that the org.json classes they use behave as on Android.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJsonCodecTest {

    private val user = LinkdAccountUser(
        id = "11111111-2222-4333-8444-555555555555",
        email = "ops@example.test",
        linkdId = "ops01",
        displayName = "Ops One",
        accessVerified = true,
        emailVerified = true,
        createdAt = "2026-01-01T00:00:00Z",
    )
    /**
     * The persisted-session test compares the decoded copy with this value using equals, so every
     * field here must survive encoding.
     */
    private val session = AccountSession("A".repeat(43), Instant.parse("2026-02-01T00:00:00Z"), user)

    /**
     * Only the actor id varies between calls, so the duplicate test can produce two entries that
     * clash on the actor alone. suspendSeconds of 3,600 is the value the decoder accepts, and a
     * later step shows that 30 is refused.
     */
    private fun journal(actor: String) = AccountAdminIntentJournal(
        actorUserId = actor,
        talkgroupId = "22222222-2222-4333-8444-555555555555",
        operationFingerprintHash = "ab".repeat(32),
        idempotencyKey = "33333333-2222-4333-8444-555555555555",
        action = LinkdAdminActionType.SUSPEND,
        targetUserId = "44444444-2222-4333-8444-555555555555",
        reason = "Off channel",
        suspendSeconds = 3_600,
        targetDeviceId = null,
        createdAt = Instant.parse("2026-01-05T10:00:00Z"),
    )

    /**
     * Returns the code of the AccountProtocolException thrown by block. If block throws nothing or
     * throws another type, the test fails.
     */
    private fun protocolCode(block: () -> Unit): String =
        assertThrows(AccountProtocolException::class.java) { block() }.code

    /**
     * state, expiresAt and extra are spliced raw into the JSON text, so extra must start with a
     * comma. The defaults give a granted lease that expires three seconds after acquiredAt and
     * well before hardExpiresAt.
     */
    private fun floor(state: String = "granted", expiresAt: String = "2026-01-05T10:00:03Z", extra: String = "") =
        ("""{"data":{"floor":{"state":"$state","leaseId":"55555555-2222-4333-8444-555555555555",""" +
            """"requestId":"66666666-2222-4333-8444-555555555555","acquiredAt":"2026-01-05T10:00:00Z",""" +
            """"expiresAt":"$expiresAt","hardExpiresAt":"2026-01-05T10:03:00Z"$extra}}}""").toByteArray()

    @Test
    fun cellularFloorLeaseNeedsExactFieldsGrantedStateAndOrderedExpiry() {
        val lease = AccountJsonCodec.parseCellularFloorLease(floor())
        assertEquals(Instant.parse("2026-01-05T10:00:03Z"), lease.expiresAt)
        // Any state other than granted is refused, even though every field is present and well
        // formed.
        assertEquals("ACCOUNT_CELLULAR_FLOOR_INVALID", protocolCode { AccountJsonCodec.parseCellularFloorLease(floor(state = "queued")) })
        // An expiresAt one minute past hardExpiresAt is refused with its own code, separate from
        // the general floor error.
        assertEquals(
            "ACCOUNT_CELLULAR_FLOOR_EXPIRY_INVALID",
            protocolCode { AccountJsonCodec.parseCellularFloorLease(floor(expiresAt = "2026-01-05T10:04:00Z")) },
        )
        // One unknown key is enough to fail, so the floor object must carry exactly the expected
        // keys.
        assertEquals(
            "ACCOUNT_RESPONSE_FIELDS_INVALID",
            protocolCode { AccountJsonCodec.parseCellularFloorLease(floor(extra = ""","priority":1""")) },
        )
        // An empty body is not JSON at all and gets the response-level code rather than a field
        // code.
        assertEquals("ACCOUNT_RESPONSE_INVALID", protocolCode { AccountJsonCodec.parseCellularFloorLease(ByteArray(0)) })
    }

    @Test
    fun persistedSessionRestoresAndRejectsOtherVersions() {
        val restored = AccountJsonCodec.decodePersistedSession(AccountJsonCodec.encodePersistedSession(session))
        assertEquals(session, restored)

        // Only the version field changes, so the format code is caused by the version number
        // alone.
        val otherVersion = JSONObject(String(AccountJsonCodec.encodePersistedSession(session))).put("version", 2)
        assertEquals(
            "ACCOUNT_SESSION_FORMAT_INVALID",
            protocolCode { AccountJsonCodec.decodePersistedSession(otherVersion.toString().toByteArray()) },
        )
        // The same encoded session without its token reports a missing field rather than a format
        // error.
        val noToken = JSONObject(String(AccountJsonCodec.encodePersistedSession(session))).apply { remove("token") }
        assertEquals(
            "ACCOUNT_RESPONSE_FIELD_MISSING",
            protocolCode { AccountJsonCodec.decodePersistedSession(noToken.toString().toByteArray()) },
        )
    }

    @Test
    fun adminJournalRecoversPendingIntentsAndRejectsTamperedEntries() {
        val journals = listOf(journal("11111111-2222-4333-8444-555555555555"))
        val encoded = AccountJsonCodec.encodeAdminIntentJournals(journals)
        assertEquals(journals, AccountJsonCodec.decodeAdminIntentJournals(encoded))

        val root = JSONObject(String(encoded))
        val entry = root.getJSONArray("intents").getJSONObject(0)
        // The id keeps the UUID layout but ends in an uppercase hex digit, and the decoder refuses
        // it as non-canonical.
        entry.put("actorUserId", "11111111-2222-4333-8444-55555555555A")
        assertEquals("ACCOUNT_UUID_INVALID", protocolCode { AccountJsonCodec.decodeAdminIntentJournals(root.toString().toByteArray()) })
        // entry belongs to root, so each step must undo the previous change before it adds its
        // own. Otherwise an earlier error would hide the one under test.
        entry.put("actorUserId", journals[0].actorUserId).put("extra", 1)
        assertEquals(
            "ACCOUNT_RESPONSE_FIELDS_INVALID",
            protocolCode { AccountJsonCodec.decodeAdminIntentJournals(root.toString().toByteArray()) },
        )
        entry.remove("extra")
        // A suspension of 30 seconds is refused while the fixture's 3,600 is accepted.
        entry.put("suspendSeconds", 30)
        assertEquals(
            "ACCOUNT_RESPONSE_FIELD_INVALID",
            protocolCode { AccountJsonCodec.decodeAdminIntentJournals(root.toString().toByteArray()) },
        )
        // The copy is made through toString so the array holds two equal but separate objects. The
        // two entries share an actor, which the decoder refuses as a duplicate.
        val duplicate = JSONObject(String(encoded)).apply {
            getJSONArray("intents").put(JSONObject(getJSONArray("intents").getJSONObject(0).toString()))
        }
        assertEquals(
            "ACCOUNT_ADMIN_JOURNAL_ACTOR_DUPLICATE",
            protocolCode { AccountJsonCodec.decodeAdminIntentJournals(duplicate.toString().toByteArray()) },
        )
    }

    @Test
    fun errorBodyKeepsServerCodeAndUnreadableBodyIsCodedByStatus() {
        val body = """{"error":{"code":"FLOOR_BUSY","message":"Someone is talking.","fields":{"talkgroupId":"Busy"}}}"""
        // A well-formed error body keeps the server's own code and field messages, together with
        // the HTTP status passed in.
        val error = AccountJsonCodec.parseError(body.toByteArray(), 409)
        assertEquals("FLOOR_BUSY", error.code)
        assertEquals(mapOf("talkgroupId" to "Busy"), error.fieldErrors)
        assertEquals(409, error.httpStatus)

        // A body that cannot be read as JSON gets a code built from the HTTP status, here 503.
        assertEquals("ACCOUNT_HTTP_503", AccountJsonCodec.parseError("<html>".toByteArray(), 503).code)
    }
}
