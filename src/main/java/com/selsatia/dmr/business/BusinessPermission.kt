/*
 * Five permission constants, held in sets, so each appears once.
 */
package com.selsatia.dmr.business

enum class BusinessPermission {
    ORGANIZATION_MANAGE,
    PROPERTY_MANAGE,
    MEMBERS_INVITE,
    COMMAND_VIEW,
    PTT_USE
}
