// Part of the account API stand-in (AccountApiStandIn): professional operations of a business
// organization. Emergencies (v1) are raised on a team's talkgroup over a live cellular lease of the
// raiser, then acknowledged, activated, resolved or cancelled as their state allows (409 otherwise);
// an emergency floor preemption ends the talkgroup's floor. The mobile snapshot (v2) holds the sites'
// incidents with their assignments, each member's unit status, check-in plans and whom a dispatcher
// may assign. Writes carry a client request id: the same id with the same request answers the same
// result, with another request it is refused.
package accountapi

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Operations(private val api: AccountApiStandIn) {
    class Emergency(
        val id: String, val organization: Business.Organization, val property: Business.Property,
        val group: Talkgroups.Talkgroup, val priority: String, val raisedBy: Accounts.User, val createdAt: Instant,
    ) {
        var state = "RAISED"
        var updatedAt = createdAt
        /** Who moved it to each later state, and when. */
        val steps = LinkedHashMap<String, Pair<Accounts.User, Instant>>()
        val assignments = mutableListOf<Assignment>()
        val timeline = mutableListOf<JSONObject>()
    }

    class Assignment(val id: String, val emergency: Emergency, val user: Accounts.User, val assignedAt: Instant) {
        var releasedAt: Instant? = null
    }

    class Plan(val id: String, val property: Business.Property, val user: Accounts.User, val interval: Duration, val grace: Duration, val startedAt: Instant) {
        var lastCheckInAt: Instant? = null
        var stoppedAt: Instant? = null
        val nextDueAt: Instant get() = (lastCheckInAt ?: startedAt).plus(interval)
    }

    private val emergencies = mutableListOf<Emergency>()
    private val statuses = LinkedHashMap<Pair<Business.Property, Accounts.User>, Pair<String, Instant>>()
    private val plans = mutableListOf<Plan>()
    /** Earlier writes by user and client request id: the request's fingerprint and the answer. */
    private val writes = HashMap<Pair<Accounts.User, String>, Pair<String, JSONObject>>()

    init {
        api.route("GET", "/api/v1/professional-operations/snapshot") { call -> snapshot(call, organization(call)) }
        api.route("GET", "/api/v1/professional-operations/emergencies") { call ->
            val organization = organization(call)
            JSONObject().put("emergencies", JSONArray(emergencies.filter { it.organization == organization }.map(::emergencyJson)))
        }
        api.route("POST", "/api/v1/professional-operations/emergencies") { call -> raise(call, organization(call)) }
        api.route("POST", "/api/v1/professional-operations/emergencies/{id}/(acknowledge|activate|resolve|cancel|preempt-floor)", ::act)
        api.route("GET", "/api/v2/professional-operations/mobile-snapshot") { call -> mobileSnapshot(call, organization(call)) }
        api.route("GET", "/api/v2/professional-operations/incidents/{id}/timeline") { call ->
            JSONObject().put("timeline", JSONArray(emergency(call).also { site(call, it.organization, it.property.id) }.timeline))
        }
        api.route("POST", "/api/v2/professional-operations/accountability") { call ->
            val organization = api.business.organization(call.uuid("organizationId"), call.user)
            val property = site(call, organization, call.uuid("propertyId"))
            val status = call.string("status", 1..20).takeIf { it in setOf("AVAILABLE", "BUSY", "OFF_SHIFT") }
                ?: Call.invalid("status", "Report AVAILABLE, BUSY or OFF_SHIFT.")
            once(call, listOf(organization.id, property.id, status)) {
                statuses[property to call.user] = status to AccountApiStandIn.now()
                JSONObject().put("status", statusJson(property, call.user))
            }
        }
        api.route("POST", "/api/v2/professional-operations/check-in-plans") { call ->
            val organization = api.business.organization(call.uuid("organizationId"), call.user)
            val property = site(call, organization, call.uuid("propertyId"))
            val interval = call.int("intervalSeconds", 60..86_400)
            val grace = call.int("graceSeconds", 0..3_600)
            once(call, listOf(property.id, interval, grace)) {
                if (plans.any { it.user == call.user && it.property == property && it.stoppedAt == null }) {
                    throw ApiError(409, "CHECK_IN_PLAN_ACTIVE", "A check-in plan is already running at this site.")
                }
                val plan = Plan(UUID.randomUUID().toString(), property, call.user, Duration.ofSeconds(interval.toLong()),
                    Duration.ofSeconds(grace.toLong()), AccountApiStandIn.now())
                plans += plan
                JSONObject().put("plan", planJson(plan))
            }
        }
        api.route("POST", "/api/v2/professional-operations/check-in-plans/{id}/(check-in|stop)") { call ->
            val plan = plans.firstOrNull { it.id == call.ids[0] && it.user == call.user }
                ?: throw ApiError(404, "CHECK_IN_PLAN_NOT_FOUND", "No such check-in plan of yours.")
            once(call, listOf(plan.id, call.ids[1])) {
                if (plan.stoppedAt != null) throw ApiError(409, "CHECK_IN_PLAN_STOPPED", "This check-in plan has stopped.")
                if (call.ids[1] == "stop") plan.stoppedAt = AccountApiStandIn.now() else plan.lastCheckInAt = AccountApiStandIn.now()
                JSONObject().put("plan", planJson(plan))
            }
        }
        api.route("POST", "/api/v2/professional-operations/incidents/{id}/assignments") { call ->
            val emergency = emergency(call)
            val userId = call.uuid("userId")
            once(call, listOf(emergency.id, userId)) {
                dispatcher(call, emergency)
                val user = candidates(emergency).firstOrNull { it.id == userId }
                    ?: throw ApiError(409, "ASSIGNMENT_NOT_AVAILABLE", "That person cannot be assigned to this incident now.")
                val assignment = Assignment(UUID.randomUUID().toString(), emergency, user, AccountApiStandIn.now())
                emergency.assignments += assignment
                record(emergency, "ASSIGNMENT_ASSIGNED", assignment, call.user)
                JSONObject().put("assignment", assignmentJson(assignment))
            }
        }
        api.route("POST", "/api/v2/professional-operations/assignments/{id}/release") { call ->
            val assignment = emergencies.flatMap { it.assignments }.firstOrNull { it.id == call.ids[0] }
                ?: throw ApiError(404, "ASSIGNMENT_NOT_FOUND", "No such assignment.")
            once(call, listOf(assignment.id, "release")) {
                dispatcher(call, assignment.emergency)
                if (assignment.releasedAt != null) throw ApiError(409, "ASSIGNMENT_RELEASED", "This assignment was already released.")
                assignment.releasedAt = AccountApiStandIn.now()
                record(assignment.emergency, "ASSIGNMENT_RELEASED", assignment, call.user)
                JSONObject().put("assignment", assignmentJson(assignment))
            }
        }
    }

    private fun organization(call: Call): Business.Organization {
        val id = call.query["organizationId"] ?: Call.invalid("organizationId", "Name the organization.")
        Call.requireUuid(id, "organizationId")
        return api.business.organization(id, call.user)
    }

    private fun site(call: Call, organization: Business.Organization, propertyId: String) =
        api.business.property(organization, propertyId, call.user)

    private fun isDispatcher(user: Accounts.User, property: Business.Property) = property.roles[user] == "DISPATCHER"

    private fun dispatcher(call: Call, emergency: Emergency) {
        if (!isDispatcher(call.user, emergency.property)) throw ApiError(403, "ROLE_NOT_ALLOWED", "Only dispatchers of this site may do that.")
    }

    private fun emergency(call: Call): Emergency = emergencies.firstOrNull { it.id == call.ids[0] && call.user in it.organization.roles }
        ?: throw ApiError(404, "EMERGENCY_NOT_FOUND", "No such emergency.")

    /** Runs [write] once per client request id of the caller; a retry with the same request gets the same answer. */
    private fun once(call: Call, request: List<Any>, write: () -> JSONObject): JSONObject {
        val key = call.user to call.uuid("clientRequestId")
        val fingerprint = (listOf(call.ids) + request).joinToString("|")
        writes[key]?.let { (earlier, answer) ->
            if (earlier != fingerprint) throw ApiError(409, "CLIENT_REQUEST_ID_REUSED", "This request id was used for another request.")
            return answer
        }
        return write().also { writes[key] = fingerprint to it }
    }

    private fun snapshot(call: Call, organization: Business.Organization): JSONObject {
        val sites = organization.properties.filter { call.user in it.roles }
        val dispatcher = sites.any { isDispatcher(call.user, it) }
        return JSONObject().put("snapshot", JSONObject()
            .put("organizationId", organization.id).put("generatedAt", AccountApiStandIn.now().toString())
            .put("permissions", JSONObject().put("canAcknowledgeEmergency", dispatcher).put("canPreemptEmergencyFloor", dispatcher)
                .put("floorPreemptionLimit", "ACTIVE_EMERGENCY_P1_ONLY").put("transport", "CELLULAR_ONLY")
                .put("canCancelOwnEmergency", true).put("currentUserId", call.user.id))
            .put("talkgroups", JSONArray(sites.flatMap { site ->
                site.departments.map { JSONObject().put("id", it.talkgroup.id).put("departmentId", it.id).put("propertyId", site.id).put("name", it.name) }
            }))
            .put("units", JSONArray()).put("floors", JSONArray())
            .put("emergencies", JSONArray(emergencies.filter { it.property in sites }.map(::emergencyJson))))
    }

    private fun raise(call: Call, organization: Business.Organization): JSONObject {
        val scoped = call.copyWithId(call.uuid("talkgroupId"))
        val group = api.talkgroups.group(scoped)
        val (owner, property) = api.business.organizationOf(group)?.takeIf { it.first == organization }
            ?: throw ApiError(409, "TALKGROUP_NOT_IN_ORGANIZATION", "That talkgroup is not a team of this organization.")
        site(call, owner, property.id)
        val priority = call.string("priority", 1..20).takeIf { it in setOf("ROUTINE", "IMPORTANT", "URGENT", "EMERGENCY") }
            ?: Call.invalid("priority", "Unknown priority.")
        val leaseId = call.uuid("authorizationLeaseId")
        return once(call, listOf(group.id, priority, leaseId)) {
            api.cellular.liveLeaseOf(call.user, group, leaseId)
                ?: throw ApiError(403, "CELLULAR_LEASE_REQUIRED", "Raise emergencies over a live cellular connection to the talkgroup.")
            val emergency = Emergency(UUID.randomUUID().toString(), organization, property, group, priority, call.user, AccountApiStandIn.now())
            emergencies += emergency
            JSONObject().put("emergency", emergencyJson(emergency))
        }
    }

    private fun act(call: Call): JSONObject {
        val emergency = emergency(call)
        val action = call.ids[1]
        val dispatcher = isDispatcher(call.user, emergency.property)
        val (allowed, next) = when (action) {
            "acknowledge" -> (dispatcher && emergency.state == "RAISED") to "ACKNOWLEDGED"
            "activate" -> (dispatcher && emergency.state in setOf("RAISED", "ACKNOWLEDGED")) to "ACTIVE"
            "resolve" -> (dispatcher && emergency.state in setOf("ACKNOWLEDGED", "ACTIVE")) to "RESOLVED"
            "cancel" -> ((dispatcher || emergency.raisedBy == call.user) && emergency.state in setOf("RAISED", "ACKNOWLEDGED")) to "CANCELLED"
            else -> (dispatcher && emergency.state == "ACTIVE" && emergency.priority == "EMERGENCY") to emergency.state
        }
        if (!dispatcher && emergency.raisedBy != call.user) throw ApiError(403, "ROLE_NOT_ALLOWED", "Only dispatchers of this site may do that.")
        if (!allowed) throw ApiError(409, "EMERGENCY_STATE_CONFLICT", "This emergency cannot be ${action.replace("-", " ")}d now.")
        val now = AccountApiStandIn.now()
        val answer = JSONObject()
        if (action == "preempt-floor") {
            val floor = api.cellular.currentFloor(emergency.group)
            floor?.released = true
            answer.put("floorLeaseRetired", floor != null).put("mediaStop", if (floor != null) "DISABLE_PUBLISH_QUEUED" else "NO_ACTIVE_FLOOR")
        } else {
            emergency.state = next
            emergency.steps[next] = call.user to now
        }
        emergency.updatedAt = now
        return answer.put("emergency", emergencyJson(emergency))
    }

    private fun emergencyJson(emergency: Emergency): JSONObject = JSONObject()
        .put("id", emergency.id).put("organizationId", emergency.organization.id).put("propertyId", emergency.property.id)
        .put("talkgroupId", emergency.group.id).put("priority", emergency.priority).put("state", emergency.state)
        .put("raisedByUserId", emergency.raisedBy.id).put("createdAt", emergency.createdAt.toString())
        .put("updatedAt", emergency.updatedAt.toString())
        .apply {
            for ((state, name) in listOf("ACKNOWLEDGED" to "acknowledged", "ACTIVE" to "activated", "RESOLVED" to "resolved", "CANCELLED" to "cancelled")) {
                val step = emergency.steps[state]
                put("${name}ByUserId", step?.first?.id ?: JSONObject.NULL).put("${name}At", step?.second?.toString() ?: JSONObject.NULL)
            }
        }

    private fun mobileSnapshot(call: Call, organization: Business.Organization): JSONObject {
        val sites = organization.properties.filter { call.user in it.roles }
        val canAssign = sites.any { isDispatcher(call.user, it) }
        val incidents = emergencies.filter { it.property in sites }
        return JSONObject().put("snapshot", JSONObject()
            .put("organizationId", organization.id).put("generatedAt", AccountApiStandIn.now().toString()).put("currentUserId", call.user.id)
            .put("permissions", JSONObject().put("canAssign", canAssign).put("canManageFleet", false)
                .put("canExportReports", false).put("canManageOwnCheckIns", true))
            .put("eligiblePropertyIds", JSONArray(sites.map { it.id }))
            .put("incidents", JSONArray(incidents.map { emergency ->
                JSONObject().put("id", emergency.id).put("propertyId", emergency.property.id).put("state", emergency.state)
                    .put("priority", emergency.priority).put("assignments", JSONArray(emergency.assignments.map(::assignmentJson)))
            }))
            .put("accountability", JSONArray(statuses.keys.filter { it.first in sites }.map { (site, user) -> statusJson(site, user) }))
            .put("checkInPlans", JSONArray(plans.filter { it.property in sites }.map(::planJson)))
            .put("assignmentCandidates", JSONArray(if (!canAssign) emptyList() else incidents.flatMap { emergency ->
                candidates(emergency).map { JSONObject().put("incidentId", emergency.id).put("propertyId", emergency.property.id).put("userId", it.id) }
            })))
    }

    /** Members of the incident's site not assigned to it now, while it is open. */
    private fun candidates(emergency: Emergency): List<Accounts.User> =
        if (emergency.state in setOf("RESOLVED", "CANCELLED")) emptyList()
        else emergency.property.roles.keys.filter { user -> emergency.assignments.none { it.user == user && it.releasedAt == null } }

    private fun record(emergency: Emergency, type: String, assignment: Assignment, actor: Accounts.User) {
        emergency.timeline += JSONObject().put("id", UUID.randomUUID().toString()).put("eventType", type).put("assignmentId", assignment.id)
            .put("actorUserId", actor.id).put("subjectUserId", assignment.user.id).put("createdAt", AccountApiStandIn.now().toString())
    }

    private fun statusJson(property: Business.Property, user: Accounts.User): JSONObject {
        val (status, reportedAt) = statuses.getValue(property to user)
        val staleAt = reportedAt.plus(STATUS_STALE)
        return JSONObject().put("propertyId", property.id).put("userId", user.id)
            .put("status", if (staleAt.isAfter(Instant.now())) status else "UNKNOWN")
            .put("reportedAt", reportedAt.toString()).put("staleAt", staleAt.toString()).put("staleAfterSeconds", STATUS_STALE.seconds)
    }

    private fun planJson(plan: Plan): JSONObject {
        val now = Instant.now()
        val overdueAt = plan.nextDueAt.plus(plan.grace)
        val status = when {
            plan.stoppedAt != null -> "STOPPED"
            now.isAfter(overdueAt) -> "OVERDUE"
            now.isAfter(plan.nextDueAt) -> "DUE"
            else -> "CURRENT"
        }
        val running = plan.stoppedAt == null
        return JSONObject().put("id", plan.id).put("propertyId", plan.property.id).put("userId", plan.user.id)
            .put("state", if (running) "ACTIVE" else "STOPPED").put("intervalSeconds", plan.interval.seconds).put("graceSeconds", plan.grace.seconds)
            .put("lastManualCheckInAt", plan.lastCheckInAt?.toString() ?: JSONObject.NULL).put("status", status)
            .put("nextDueAt", if (running) plan.nextDueAt.toString() else JSONObject.NULL)
            .put("overdueAt", if (running) overdueAt.toString() else JSONObject.NULL)
            .put("startedAt", plan.startedAt.toString()).put("stoppedAt", plan.stoppedAt?.toString() ?: JSONObject.NULL)
    }

    private fun assignmentJson(assignment: Assignment): JSONObject = JSONObject()
        .put("id", assignment.id).put("userId", assignment.user.id).put("state", if (assignment.releasedAt == null) "ASSIGNED" else "RELEASED")
        .put("assignedAt", assignment.assignedAt.toString()).put("releasedAt", assignment.releasedAt?.toString() ?: JSONObject.NULL)

    private companion object {
        val STATUS_STALE: Duration = Duration.ofHours(1)
    }
}
