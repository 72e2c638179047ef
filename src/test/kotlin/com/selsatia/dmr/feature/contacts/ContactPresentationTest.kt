/*
 * Checks contact search matching and the directory summary strings against one fixture contact
 * that has an alias, notes, an organization source and a restricted set of allowed call types.
 */
package com.selsatia.dmr.feature.contacts

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.ContactSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactPresentationTest {
    private val contact = Contact(
        id = "c1", name = "Dispatch", dmrId = 41234, callType = CallType.PRIVATE,
        alias = "Base", notes = "night shift", source = ContactSource.ORGANIZATION,
        allowedCallTypes = setOf(CallType.ALL_CALL, CallType.GROUP),
    )

    @Test
    fun queryMatchesTextFieldsAndDmrIdSubstring() {
        // A blank query matches any contact. Name, alias and notes match with case ignored and
        // surrounding spaces trimmed, and "123" matches inside DMR id 41234.
        assertTrue(contact.matchesContactQuery("   "))
        assertTrue(contact.matchesContactQuery("dispatch"))
        assertTrue(contact.matchesContactQuery(" BASE "))
        assertTrue(contact.matchesContactQuery("NIGHT"))
        assertTrue(contact.matchesContactQuery("123"))
        assertFalse(contact.matchesContactQuery("999"))
    }

    @Test
    fun summariesUseLabelsAndCallTypeOrder() {
        // An ORGANIZATION source is shown as "Imported".
        assertEquals("Private | 41234 | Imported", contact.directorySummary())
        // Types are listed in a fixed order rather than set order. Private, the contact's own call
        // type, appears though only ALL_CALL and GROUP are in allowedCallTypes.
        assertEquals("Allowed: Group, Private, All call", contact.allowedCallTypesSummary())
    }
}
