/*
 * Checks ContactCsvCodec: contacts survive encode followed by decode, and decode rejects the whole
 * file when one row is bad or two rows collide.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactCsvCodecTest {
    @Test
    fun exportedContactsImportAgain() {
        // The alias begins with = and the notes contain a comma, and both must come back
        // unchanged.
        val contacts = listOf(
            Contact("a", "Dispatch", 9, CallType.GROUP, favorite = true, alias = "=cmd", notes = "north, south"),
            Contact("b", "Alice", 3_100_001, CallType.PRIVATE),
        )
        val decoded = ContactCsvCodec.decode(ContactCsvCodec.encode(contacts))
        // Ids are left out of the comparison. Only name, dmrId, callType, favorite, alias and
        // notes must match.
        assertEquals(contacts.map { listOf(it.name, it.dmrId, it.callType, it.favorite, it.alias, it.notes) },
            decoded.map { listOf(it.name, it.dmrId, it.callType, it.favorite, it.alias, it.notes) })
    }

    @Test
    fun aBadRowRejectsTheWholeFileNamingTheRow() {
        // The header counts as row 1, so the line with dmrId 0 is reported as row 3.
        val csv = "name,dmrId,callType,favorite\nDispatch,9,GROUP,true\nBroken,0,GROUP,false\n"
        val error = assertThrows(IllegalArgumentException::class.java) { ContactCsvCodec.decode(csv) }
        assertTrue(error.message, error.message!!.startsWith("CSV row 3:"))
    }

    @Test
    fun duplicateIdAndCallTypeIsRejected() {
        // Two rows with dmrId 9 and callType GROUP are refused even though their names differ.
        val csv = "name,dmrId,callType,favorite\nOne,9,GROUP,false\nTwo,9,GROUP,false\n"
        assertThrows(IllegalArgumentException::class.java) { ContactCsvCodec.decode(csv) }
    }
}
