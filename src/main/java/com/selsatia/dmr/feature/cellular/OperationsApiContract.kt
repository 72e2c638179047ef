/*
 * Builds relative paths for the professional-operations snapshot, emergency list, single-emergency
 * and emergency-action endpoints, encoding each caller-supplied value through urlPart.
 */
package com.selsatia.dmr.feature.cellular

import java.net.URLEncoder
import kotlin.text.Charsets

internal object OperationsApiContract {
    fun snapshotPath(organizationId: String): String =
        "/api/v1/professional-operations/snapshot?organizationId=${organizationId.urlPart()}"

    fun emergenciesPath(organizationId: String): String =
        "/api/v1/professional-operations/emergencies?organizationId=${organizationId.urlPart()}"

    fun emergencyPath(organizationId: String, emergencyId: String): String =
        "/api/v1/professional-operations/emergencies/${emergencyId.urlPart()}"

    fun actionPath(organizationId: String, emergencyId: String, action: String): String {
        // Any action outside these five names throws IllegalArgumentException before a path is
        // built.
        require(action in setOf("acknowledge", "activate", "resolve", "cancel", "preempt-floor"))
        return "${emergencyPath(organizationId, emergencyId)}/$action"
    }

    /**
     * Form encoding turns an id such as "a b/c" into "a+b%2Fc", so it stays one path segment.
     */
    private fun String.urlPart(): String =
        URLEncoder.encode(this, Charsets.UTF_8.name())
}
