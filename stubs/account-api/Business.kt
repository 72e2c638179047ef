// Part of the account API stand-in (AccountApiStandIn): business workspaces. Organizations are made
// in the desktop workspace, which is not here: the stand-in's start makes one organization with two
// sites, each with two teams whose channels are cellular talkgroups, and an invitation to it
// (printed at start, AccountApiStandInStart). Each account may use that invitation once: it joins
// the organization as a member, with the dispatcher role at every site, and each team's talkgroup.
package accountapi

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Business(private val api: AccountApiStandIn) {
    class Department(val id: String, val name: String, val position: Int, val talkgroup: Talkgroups.Talkgroup)

    class Property(val id: String, val name: String, val timezone: String, val departments: List<Department>) {
        /** Each member's role at this site. */
        val roles = LinkedHashMap<Accounts.User, String>()
    }

    class Organization(val id: String, val name: String, val industry: String, val properties: List<Property>) {
        /** Each member's role in the organization. */
        val roles = LinkedHashMap<Accounts.User, String>()
    }

    val organizations = mutableListOf<Organization>()

    /** The organization's invitation, for the property and role it admits to. */
    val invitation: String = AccountApiStandIn.opaqueToken()
    private val invitationScope: Pair<Organization, Property>

    init {
        fun department(name: String, position: Int): Department {
            val group = Talkgroups.Talkgroup(UUID.randomUUID().toString(), name, null, AccountApiStandIn.now())
            api.talkgroups.groups += group
            return Department(UUID.randomUUID().toString(), name, position, group)
        }
        val organization = Organization(UUID.randomUUID().toString(), "Harbour Security", "SECURITY", listOf(
            Property(UUID.randomUUID().toString(), "North Gate", "Europe/London", listOf(department("Patrol North", 1), department("Control North", 2))),
            Property(UUID.randomUUID().toString(), "South Quay", "Europe/London", listOf(department("Patrol South", 1), department("Control South", 2))),
        ))
        organizations += organization
        invitationScope = organization to organization.properties.first()

        api.route("GET", "/api/v1/business/workspaces") { call ->
            JSONObject().put("canCreateOrganization", false).put("organizations", organizationsJson(call.user))
        }
        api.route("POST", "/api/v1/business/invitations/accept") { call ->
            if (call.string("token", 43..43) != invitation) throw ApiError(404, "BUSINESS_INVITATION_NOT_FOUND", "This business invitation is not valid.")
            val (joined, property) = invitationScope
            if (call.user in joined.roles) throw ApiError(409, "ALREADY_MEMBER", "You already belong to this organization.")
            joined.roles[call.user] = "MEMBER"
            for (site in joined.properties) {
                site.roles[call.user] = "DISPATCHER"
                site.departments.forEach { it.talkgroup.members[call.user] = Talkgroups.Membership(call.user, Talkgroups.Role.MEMBER, AccountApiStandIn.now()) }
            }
            JSONObject().put("accepted", true).put("organizationId", joined.id).put("propertyId", property.id)
                .put("organizations", organizationsJson(call.user))
        }
    }

    /** The organization whose team talks on [group], if any. */
    fun organizationOf(group: Talkgroups.Talkgroup): Pair<Organization, Property>? = organizations.firstNotNullOfOrNull { organization ->
        organization.properties.firstOrNull { property -> property.departments.any { it.talkgroup == group } }?.let { organization to it }
    }

    /** The organization named [id] that [user] belongs to; refused otherwise. */
    fun organization(id: String, user: Accounts.User): Organization =
        organizations.firstOrNull { it.id == id && user in it.roles }
            ?: throw ApiError(403, "ORGANIZATION_ACCESS_DENIED", "You do not belong to this organization.")

    /** The site [id] of [organization] where [user] has a role; refused otherwise. */
    fun property(organization: Organization, id: String, user: Accounts.User): Property =
        organization.properties.firstOrNull { it.id == id && user in it.roles }
            ?: throw ApiError(403, "PROPERTY_ACCESS_DENIED", "You have no role at this site.")

    private fun organizationsJson(user: Accounts.User) = JSONArray(organizations.filter { user in it.roles }.map { organization ->
        JSONObject().put("id", organization.id).put("name", organization.name).put("industry", organization.industry)
            .put("displayLabels", JSONObject().put("site", "Site").put("team", "Team").put("channel", "Channel"))
            .put("status", "ACTIVE").put("role", organization.roles.getValue(user)).put("permissions", JSONArray(listOf("PTT_USE")))
            .put("properties", JSONArray(organization.properties.filter { user in it.roles }.map { property ->
                JSONObject().put("id", property.id).put("name", property.name).put("timezone", property.timezone)
                    .put("role", property.roles.getValue(user)).put("permissions", JSONArray(listOf("COMMAND_VIEW", "PTT_USE")))
                    .put("departments", JSONArray(property.departments.map { department ->
                        val group = department.talkgroup
                        JSONObject().put("id", department.id).put("name", department.name).put("position", department.position)
                            .put("cellularTalkgroupId", group.id).put("memberCount", group.members.size)
                            .put("onlineCount", group.members.keys.count { api.radio.livePresence(group, it) != null })
                    }))
            }))
    })
}
