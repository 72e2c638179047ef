/*
 * Labels for site, team and channel, with GENERIC supplying default wording.
 */
package com.selsatia.dmr.business

data class BusinessDisplayLabels(
    val site: String,
    val team: String,
    val channel: String,
) {
    companion object {
        val GENERIC = BusinessDisplayLabels(
            site = "Site",
            team = "Team",
            channel = "Team Channel",
        )
    }
}
