/*
 * Carries the values reported when this installation registers as an account device, with platform
 * and device badge defaulting to Android.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdDeviceBadge

data class AccountDeviceRegistration(
    val installationId: String,
    val name: String,
    val platform: String = "android",
    val appVersion: String?,
    val reportedDeviceType: LinkdDeviceBadge = LinkdDeviceBadge.ANDROID,
) {
    /**
     * Prints every field as is, including installationId and name.
     */
    override fun toString(): String =
        "AccountDeviceRegistration(" +
            "installationId=$installationId, " +
            "name=$name, " +
            "platform=$platform, " +
            "appVersion=$appVersion, " +
            "reportedDeviceType=$reportedDeviceType)"
}
