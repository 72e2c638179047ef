/*
 * Checks BusinessJsonCodec.parseWorkspaces against a response built from templates, with one
 * organization and one property whose departments are passed in as JSON fragments. Valid input
 * must come back with departments sorted by position and be reachable by talkgroup through
 * BusinessClientState. Broken input must fail with a specific AccountProtocolException code.
 */
package com.selsatia.dmr.business

import com.selsatia.dmr.account.AccountProtocolException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusinessJsonCodecTest {
    private val organizationId = "0b1c2d3e-0000-4000-8000-0000000000a1"
    private val propertyId = "0b1c2d3e-0000-4000-8000-0000000000b1"
    private val talkgroupId = "0b1c2d3e-0000-4000-8000-0000000000c1"

    /**
     * members and online default to 4 and 2. Passing an online count larger than the member count
     * makes an impossible presence.
     */
    private fun department(id: String, talkgroup: String, position: Int, members: Int = 4, online: Int = 2) =
        """{"id":"$id","name":"Front desk","position":$position,"cellularTalkgroupId":"$talkgroup","memberCount":$members,"onlineCount":$online}"""

    /**
     * extra is spliced inside the property object right after the departments array, so it must
     * begin with a comma.
     */
    private fun workspace(vararg departments: String, extra: String = "") = """{"data":{"canCreateOrganization":false,"organizations":[
        {"id":"$organizationId","name":"Harbor","industry":"HOSPITALITY","displayLabels":{"site":"Hotel","team":"Team","channel":"Desk"},
         "status":"ACTIVE","role":"MEMBER","permissions":["PTT_USE"],"properties":[
            {"id":"$propertyId","name":"North","timezone":"Europe/Paris","role":"EMPLOYEE","permissions":[],
             "departments":[${departments.joinToString(",")}]$extra}]}]}}""".toByteArray()

    /**
     * If parsing succeeds, or throws another type, the cast fails and so does the test.
     */
    private fun code(response: ByteArray): String =
        runCatching { BusinessJsonCodec.parseWorkspaces(response) }.exceptionOrNull().let { (it as AccountProtocolException).code }

    @Test
    fun workspaceDecodesSortedTeamsAndTheirTalkgroupContexts() {
        // The departments are given with positions 5 and then 1, and the assertion below expects
        // 1, 5.
        val snapshot = BusinessJsonCodec.parseWorkspaces(
            workspace(department("0b1c2d3e-0000-4000-8000-0000000000d2", "0b1c2d3e-0000-4000-8000-0000000000c2", 5),
                department("0b1c2d3e-0000-4000-8000-0000000000d1", talkgroupId, 1)),
        )
        val property = snapshot.organizations.single().properties.single()
        assertEquals(listOf(1, 5), property.departments.map { it.position })
        // talkgroupContexts is keyed by talkgroup id. The context carries the organization's
        // display labels and the owning property id.
        val context = BusinessClientState(loaded = true, organizations = snapshot.organizations).talkgroupContexts().getValue(talkgroupId)
        assertEquals("Hotel", context.displayLabels.site)
        assertEquals(propertyId, context.propertyId)
    }

    @Test
    fun workspaceRejectsDuplicatesImpossiblePresenceAndUnknownFields() {
        val first = department("0b1c2d3e-0000-4000-8000-0000000000d1", talkgroupId, 1)
        // Two departments sharing one talkgroup id are refused, even though their own ids differ.
        assertEquals("BUSINESS_TALKGROUP_DUPLICATE", code(workspace(first, department("0b1c2d3e-0000-4000-8000-0000000000d2", talkgroupId, 2))))
        // Two members with three online is refused.
        assertEquals("BUSINESS_PRESENCE_COUNT_INVALID", code(workspace(department("0b1c2d3e-0000-4000-8000-0000000000d1", talkgroupId, 1, 2, 3))))
        // An unknown key on the property fails the whole workspace.
        assertEquals("BUSINESS_RESPONSE_FIELDS_INVALID", code(workspace(first, extra = ""","lastActivity":"now"""")))
    }
}
