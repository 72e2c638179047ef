/*
 * Builds the body for accepting a business invitation and checks JSON responses strictly before
 * turning them into business workspace models. Every response first goes through dataObject, which
 * requires a root that holds exactly a "data" object. parseOrganizations then walks organizations,
 * properties and departments, checking exact key sets, canonical UUIDs, bounded strings and
 * numeric ranges at each level. Uniqueness sets and running counts are shared across the whole
 * walk, so a duplicate ID or an exceeded total anywhere rejects the entire response. Parsing
 * rejections raise AccountProtocolException with a code string.
 */
package com.selsatia.dmr.business

import com.selsatia.dmr.account.AccountProtocolException
import java.time.DateTimeException
import java.time.ZoneId
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object BusinessJsonCodec {
    /**
     * Totals are counted across all organizations in a response, so 50 organizations with 100
     * properties each pass the per-organization limit but fail at the 500-property total.
     */
    private const val MAXIMUM_ORGANIZATIONS = 50
    private const val MAXIMUM_PROPERTIES_PER_ORGANIZATION = 100
    private const val MAXIMUM_PROPERTIES_TOTAL = 500
    private const val MAXIMUM_DEPARTMENTS_PER_PROPERTY = 256
    private const val MAXIMUM_DEPARTMENTS_TOTAL = 2_000
    private const val MAXIMUM_MEMBERS_PER_DEPARTMENT = 100_000
    /**
     * Inclusive character-count range, applied to each of the site, team and channel labels.
     */
    private val DISPLAY_LABEL_LENGTH = 2..32

    /**
     * The token is normalized first, so surrounding whitespace is dropped and a malformed token
     * throws IllegalArgumentException before any JSON is built; the body is a one-field JSON
     * object encoded as UTF-8.
     */
    fun invitationAcceptRequest(token: String): ByteArray {
        val canonical = canonicalBusinessInvitationToken(token)
        return JSONObject().put("token", canonical).toString().toByteArray(Charsets.UTF_8)
    }

    fun parseWorkspaces(response: ByteArray): BusinessWorkspaceSnapshot {
        val data = dataObject(response)
        // Any extra or missing top-level key rejects the response instead of being ignored.
        data.requireExactKeys(setOf("canCreateOrganization", "organizations"))
        return BusinessWorkspaceSnapshot(
            canCreateOrganization = data.requiredBoolean("canCreateOrganization"),
            organizations = parseOrganizations(
                data.requiredArray("organizations")
            )
        )
    }

    fun parseInvitationAcceptance(response: ByteArray): BusinessInvitationAcceptance {
        val data = dataObject(response)
        data.requireExactKeys(
            setOf("accepted", "organizationId", "propertyId", "organizations")
        )
        // A well-formed response with accepted set to false is still an error, so the caller never
        // receives an acceptance object for it.
        if (!data.requiredBoolean("accepted")) {
            throw AccountProtocolException("BUSINESS_INVITATION_NOT_ACCEPTED")
        }
        val organizationId = data.requiredCanonicalUuid("organizationId")
        val propertyId = data.requiredCanonicalUuid("propertyId")
        val organizations = parseOrganizations(
            data.requiredArray("organizations")
        )
        // The returned organizations must contain the accepted property inside the accepted
        // organization; for example, a matching propertyId that sits under a different
        // organization still fails.
        if (organizations.none { organization ->
                organization.id == organizationId &&
                    organization.properties.any { property -> property.id == propertyId }
            }
        ) {
            throw AccountProtocolException("BUSINESS_INVITATION_SCOPE_INVALID")
        }
        return BusinessInvitationAcceptance(organizationId, propertyId, organizations)
    }

    /**
     * The ID sets and the property and department counters live outside the map lambdas, so they
     * cover the whole response. Position uniqueness is the only check scoped to a single property.
     */
    private fun parseOrganizations(values: JSONArray): List<BusinessOrganization> {
        if (values.length() > MAXIMUM_ORGANIZATIONS) {
            throw AccountProtocolException("BUSINESS_WORKSPACE_LIMIT_EXCEEDED")
        }
        val organizationIds = mutableSetOf<String>()
        val propertyIds = mutableSetOf<String>()
        val departmentIds = mutableSetOf<String>()
        val talkgroupIds = mutableSetOf<String>()
        var propertyCount = 0
        var departmentCount = 0
        return values.objects().map { organization ->
            organization.requireExactKeys(
                setOf("id", "name", "industry", "displayLabels", "status", "role", "permissions", "properties")
            )
            val id = organization.requiredCanonicalUuid("id")
            if (!organizationIds.add(id)) throw AccountProtocolException("BUSINESS_ORGANIZATION_DUPLICATE")
            val properties = organization.requiredArray("properties")
            // The counter grows by the array length before any property element is parsed, so
            // limit failures are caught before nested work begins.
            propertyCount += properties.length()
            if (properties.length() > MAXIMUM_PROPERTIES_PER_ORGANIZATION ||
                propertyCount > MAXIMUM_PROPERTIES_TOTAL
            ) {
                throw AccountProtocolException("BUSINESS_WORKSPACE_LIMIT_EXCEEDED")
            }
            BusinessOrganization(
                id = id,
                name = organization.requiredBoundedString("name", 2..100),
                industry = organization.requiredEnum("industry"),
                displayLabels = organization.requiredDisplayLabels("displayLabels"),
                status = organization.requiredEnum("status"),
                role = organization.requiredEnum("role"),
                permissions = organization.requiredPermissions("permissions"),
                properties = properties.objects().map { property ->
                    property.requireExactKeys(
                        setOf("id", "name", "timezone", "role", "permissions", "departments")
                    )
                    val propertyId = property.requiredCanonicalUuid("id")
                    if (!propertyIds.add(propertyId)) {
                        throw AccountProtocolException("BUSINESS_PROPERTY_DUPLICATE")
                    }
                    val departments = property.requiredArray("departments")
                    // This is a running total across all properties; for example, 8 properties
                    // with 256 departments each reach 2,048 at the eighth property and fail the
                    // 2,000 limit.
                    departmentCount += departments.length()
                    if (departments.length() > MAXIMUM_DEPARTMENTS_PER_PROPERTY ||
                        departmentCount > MAXIMUM_DEPARTMENTS_TOTAL
                    ) {
                        throw AccountProtocolException("BUSINESS_WORKSPACE_LIMIT_EXCEEDED")
                    }
                    val positions = mutableSetOf<Int>()
                    BusinessProperty(
                        id = propertyId,
                        name = property.requiredBoundedString("name", 2..100),
                        timezone = property.requiredTimezone("timezone"),
                        role = property.requiredEnum("role"),
                        permissions = property.requiredPermissions("permissions"),
                        departments = departments.objects().map { department ->
                            department.requireExactKeys(
                                setOf(
                                    "id", "name", "position", "cellularTalkgroupId",
                                    "memberCount", "onlineCount"
                                )
                            )
                            val departmentId = department.requiredCanonicalUuid("id")
                            val talkgroupId = department.requiredCanonicalUuid(
                                "cellularTalkgroupId"
                            )
                            // Numeric fields are read and range-checked before the duplicate
                            // checks below, so an out-of-range value fails as FIELD_INVALID first.
                            val position = department.requiredInt("position", 0..10_000)
                            val memberCount = department.requiredInt(
                                "memberCount",
                                0..MAXIMUM_MEMBERS_PER_DEPARTMENT
                            )
                            val onlineCount = department.requiredInt(
                                "onlineCount",
                                0..MAXIMUM_MEMBERS_PER_DEPARTMENT
                            )
                            if (!departmentIds.add(departmentId)) {
                                throw AccountProtocolException("BUSINESS_DEPARTMENT_DUPLICATE")
                            }
                            // Talkgroup IDs must be unique across the whole response, which keeps
                            // them usable as unique keys, for example in talkgroupContexts.
                            if (!talkgroupIds.add(talkgroupId)) {
                                throw AccountProtocolException("BUSINESS_TALKGROUP_DUPLICATE")
                            }
                            // Positions are unique within one property, so the sortedBy below
                            // gives a strict ascending order whatever order the departments arrive
                            // in.
                            if (!positions.add(position)) {
                                throw AccountProtocolException("BUSINESS_POSITION_DUPLICATE")
                            }
                            // For example, memberCount 5 with onlineCount 6 is rejected, while
                            // equal counts pass.
                            if (onlineCount > memberCount) {
                                throw AccountProtocolException("BUSINESS_PRESENCE_COUNT_INVALID")
                            }
                            BusinessDepartment(
                                id = departmentId,
                                name = department.requiredBoundedString("name", 2..80),
                                position = position,
                                cellularTalkgroupId = talkgroupId,
                                memberCount = memberCount,
                                onlineCount = onlineCount
                            )
                        }.sortedBy { it.position }
                    )
                }
            )
        }
    }

    private fun dataObject(response: ByteArray): JSONObject {
        try {
            if (response.isEmpty()) throw AccountProtocolException("BUSINESS_RESPONSE_EMPTY")
            val root = JSONObject(String(response, Charsets.UTF_8))
            root.requireExactKeys(setOf("data"))
            // A data value that is present but is not an object, such as an array or null, is
            // reported as missing.
            return root.optJSONObject("data") ?: throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_MISSING")
        } catch (error: AccountProtocolException) {
            // This is rethrown unchanged so the specific codes raised above are not replaced by
            // the generic wrapper below.
            throw error
        } catch (error: Throwable) {
            // Any other failure, such as a JSONException from malformed text, becomes
            // BUSINESS_RESPONSE_INVALID with the original error kept as the cause.
            throw AccountProtocolException("BUSINESS_RESPONSE_INVALID", error)
        }
    }

    /**
     * The full key sets are compared in both directions, so an unknown extra key and an absent
     * expected key both fail.
     */
    private fun JSONObject.requireExactKeys(expected: Set<String>) {
        if (keys().asSequence().toSet() != expected) {
            throw AccountProtocolException("BUSINESS_RESPONSE_FIELDS_INVALID")
        }
    }

    private fun JSONObject.requiredArray(name: String): JSONArray =
        optJSONArray(name) ?: throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_MISSING")

    private fun JSONObject.requiredBoolean(name: String): Boolean {
        // The type check on get rejects strings such as "true", which getBoolean alone would
        // convert.
        if (!has(name) || isNull(name) || get(name) !is Boolean) {
            throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_INVALID")
        }
        return getBoolean(name)
    }

    private fun JSONObject.requiredBoundedString(name: String, range: IntRange): String {
        if (!has(name) || isNull(name) || get(name) !is String) {
            throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_INVALID")
        }
        val value = getString(name)
        // Leading or trailing whitespace, a length outside the range, or any C0 control character
        // or DEL rejects the value; length counts UTF-16 chars.
        if (value != value.trim() ||
            value.length !in range ||
            value.any { character -> character.code < 0x20 || character.code == 0x7F }
        ) {
            throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_INVALID")
        }
        return value
    }

    /**
     * Only the lowercase hyphenated form that UUID.toString produces is accepted; an uppercase
     * UUID parses but round-trips to lowercase, no longer matches, and is rejected.
     */
    private fun JSONObject.requiredCanonicalUuid(name: String): String {
        val value = requiredBoundedString(name, 36..36)
        if (runCatching { UUID.fromString(value).toString() }.getOrNull() != value) {
            throw AccountProtocolException("BUSINESS_UUID_INVALID")
        }
        return value
    }

    private fun JSONObject.requiredInt(name: String, range: IntRange): Int {
        // The Number type check rejects numeric strings such as "5".
        if (!has(name) || isNull(name) || get(name) !is Number) {
            throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_INVALID")
        }
        val number = get(name) as Number
        // The range check is done in Long before narrowing to Int, so a large value such as 2^32,
        // which would wrap to 0 as an Int, cannot slip into range.
        val longValue = number.toLong()
        // Fractional values do not survive the round trip through Long.
        if (number.toDouble() != longValue.toDouble() ||
            longValue !in range.first.toLong()..range.last.toLong()
        ) {
            throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_INVALID")
        }
        return longValue.toInt()
    }

    private fun JSONObject.requiredTimezone(name: String): String {
        val value = requiredBoundedString(name, 1..64)
        try {
            // The parsed zone is discarded and the original string is returned. Unknown region IDs
            // throw ZoneRulesException, a DateTimeException subtype, so both malformed and unknown
            // zones map to TIMEZONE_INVALID.
            ZoneId.of(value)
        } catch (error: DateTimeException) {
            throw AccountProtocolException("BUSINESS_TIMEZONE_INVALID", error)
        }
        return value
    }

    /**
     * Matching is against the exact, case-sensitive constant name; the 2..64 length check runs
     * first, so an empty or overlong string fails as FIELD_INVALID rather than ENUM_INVALID.
     */
    private inline fun <reified T : Enum<T>> JSONObject.requiredEnum(name: String): T =
        requiredBoundedString(name, 2..64).let { value ->
            enumValues<T>().firstOrNull { it.name == value }
                ?: throw AccountProtocolException("BUSINESS_ENUM_INVALID")
        }

    private fun JSONObject.requiredPermissions(name: String): Set<BusinessPermission> {
        val values = requiredArray(name)
        // Duplicates are rejected below, so a valid array can never be longer than the number of
        // permission constants; this cap rejects oversized arrays before the loop runs.
        if (values.length() > BusinessPermission.entries.size) {
            throw AccountProtocolException("BUSINESS_PERMISSION_INVALID")
        }
        val permissions = mutableSetOf<BusinessPermission>()
        for (index in 0 until values.length()) {
            val value = values.optString(index, "")
            val permission = BusinessPermission.entries.firstOrNull { it.name == value }
                ?: throw AccountProtocolException("BUSINESS_PERMISSION_INVALID")
            // A repeated permission is rejected instead of being quietly merged by the set.
            if (!permissions.add(permission)) {
                throw AccountProtocolException("BUSINESS_PERMISSION_DUPLICATE")
            }
        }
        return permissions
    }

    private fun JSONObject.requiredDisplayLabels(name: String): BusinessDisplayLabels {
        // A value that is present but not an object is reported as missing, just like an absent
        // key.
        val value = optJSONObject(name) ?: throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_MISSING")
        value.requireExactKeys(setOf("site", "team", "channel"))
        return BusinessDisplayLabels(
            site = value.requiredBoundedString("site", DISPLAY_LABEL_LENGTH),
            team = value.requiredBoundedString("team", DISPLAY_LABEL_LENGTH),
            channel = value.requiredBoundedString("channel", DISPLAY_LABEL_LENGTH)
        )
    }

    /**
     * Any element that is not an object, such as null or a string, rejects the whole array instead
     * of being skipped.
     */
    private fun JSONArray.objects(): List<JSONObject> = buildList(length()) {
        for (index in 0 until length()) {
            add(optJSONObject(index) ?: throw AccountProtocolException("BUSINESS_RESPONSE_FIELD_INVALID"))
        }
    }
}
