/*
 * Names five roles as plain constants with no fields or behaviour.
 */
package com.selsatia.dmr.core.model

enum class DispatcherLiteRole {
    OWNER,
    ADMIN,
    DISPATCHER,
    SUPERVISOR,
    MEMBER,
}
