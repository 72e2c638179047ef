/*
 * Search matching and readable text for contacts; both summary strings are built from the
 * call-type and source label mappers at the end of the file.
 */
package com.selsatia.dmr.feature.contacts

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.ContactSource

/**
 * A blank query matches every contact; otherwise text fields match case-insensitively and the DMR
 * ID matches as a digit substring, so "31" matches ID 2310045.
 */
fun Contact.matchesContactQuery(rawQuery: String): Boolean {
    val query = rawQuery.trim()
    return query.isEmpty() ||
        name.contains(query, ignoreCase = true) ||
        alias.contains(query, ignoreCase = true) ||
        notes.contains(query, ignoreCase = true) ||
        dmrId.toString().contains(query)
}

fun Contact.directorySummary(): String =
    "${callType.contactCallTypeLabel()} | $dmrId | ${source.contactSourceLabel()}"

fun Contact.allowedCallTypesSummary(): String {
    // Adding the primary call type guarantees it is listed; output follows CallType declaration
    // order, not set order.
    val allowed = allowedCallTypes + callType
    return "Allowed: ${CallType.entries.filter(allowed::contains).joinToString { it.contactCallTypeLabel() }}"
}

fun CallType.contactCallTypeLabel(): String = when (this) {
    CallType.GROUP -> "Group"
    CallType.PRIVATE -> "Private"
    CallType.ALL_CALL -> "All call"
}

fun ContactSource.contactSourceLabel(): String = when (this) {
    ContactSource.LOCAL -> "Local"
    ContactSource.PROVISIONED -> "Provisioned"
    ContactSource.ORGANIZATION -> "Imported"
}
