/*
 * Exercises LocalRadioRepository against an in-memory Room database. The tests cover first-run
 * setup, channel and contact edits, whole-codeplug import, the guard that keeps a contact in use
 * from being deleted, and event logging with caller names. Reads go through the repository's
 * flows, taking their first emission, or through codeplugSnapshot. Most tests begin with setup(),
 * which stores the profile, zone z and channel 1 in a single call.
 */
package com.selsatia.dmr.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.Zone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRadioRepositoryTest {
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        LinkdDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val repository = LocalRadioRepository(database, LocalDataMutationBarrier())
    private val profile = RadioProfile("p", "Profile", 1234, "N0CALL")

    @After
    fun close() = database.close()

    private fun channel(id: String, zoneId: String, position: Int) =
        RadioChannel(id, zoneId, "Channel $id", position, RadioMode.ANALOG_FM, 446_006_250L, 446_006_250L)

    /**
     * Zone z names channel 1 as its default, and channel 1 is created in the same call.
     */
    private suspend fun setup() = repository.initializeLocalSetup(
        profile, Zone("z", "Zone", 0, defaultChannelId = "1"), channels = listOf(channel("1", "z", 0)),
    )

    @Test
    fun firstRunSetupStoresProfileZoneAndDefaultChannel() = runBlocking {
        // hasLocalSetup is false on an empty database and true once initializeLocalSetup has run.
        assertFalse(repository.hasLocalSetup())
        setup()
        assertTrue(repository.hasLocalSetup())
        assertEquals("1", repository.zones.first().single().defaultChannelId)
    }

    @Test
    fun aSavedChannelIsDeleted() = runBlocking {
        setup()
        repository.upsert(channel("2", "z", 1))
        // Channel 2 is stored next to the setup channel, and deleting it leaves only channel 1.
        assertEquals(listOf("1", "2"), repository.channels.first().map { it.id })
        repository.deleteChannel("2")
        assertEquals(listOf("1"), repository.channels.first().map { it.id })
        // Deleting a channel that is not the default keeps defaultChannelId at 1.
        assertEquals("1", repository.zones.first().single().defaultChannelId)
    }

    @Test
    fun importReplacesTheCodeplugAndAFailingOneLeavesIt() = runBlocking {
        setup()
        val imported = Codeplug(
            profile = profile, zones = listOf(Zone("b", "B", 0)), channels = listOf(channel("3", "b", 0)),
            contacts = emptyList(), rxGroupLists = emptyList(), scanLists = emptyList(),
        )
        // The import replaces zone z and channel 1 with zone b and channel 3.
        repository.importCodeplug(imported)
        assertEquals(listOf("3"), repository.codeplugSnapshot()!!.channels.map { it.id })
        // The channel names a zone the import does not carry.
        val broken = imported.copy(channels = listOf(channel("4", "missing", 0)))
        // The failed import throws, and zone b from the earlier successful import is still stored.
        assertThrows(Exception::class.java) { runBlocking { repository.importCodeplug(broken) } }
        assertEquals(listOf("b"), repository.codeplugSnapshot()!!.zones.map { it.id })
    }

    @Test
    fun aContactImportWithABadRowStoresNothing() = runBlocking {
        val parsed = ContactCsvCodec.decode("name,dmrId,callType,favorite\nDispatch,9,GROUP,true\n")
        assertThrows(IllegalArgumentException::class.java) {
            // One invalid contact with dmrId 0 makes the whole batch throw, and the valid Dispatch
            // row is not stored either.
            runBlocking { repository.upsertContacts(parsed + Contact("x", "Broken", 0, CallType.PRIVATE)) }
        }
        assertTrue(repository.contacts.first().isEmpty())
        // The same parsed row on its own is stored without error.
        repository.upsertContacts(parsed)
        assertEquals(listOf("Dispatch"), repository.contacts.first().map { it.name })
    }

    @Test
    fun aContactUsedByAnRxGroupIsNotDeleted() = runBlocking {
        repository.upsert(Contact("g", "Group", 9, CallType.GROUP))
        repository.upsert(com.selsatia.dmr.core.model.RxGroupList("rx", "RX", listOf("g")))
        // Contact g is referenced by RX group rx, so deleting it is refused with
        // IllegalArgumentException until the group is removed.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.deleteContact("g") } }
        repository.deleteRxGroup("rx")
        repository.deleteContact("g")
        assertTrue(repository.contacts.first().isEmpty())
    }

    @Test
    fun aReceivedCallIsLoggedWithTheSavedCallersName() = runBlocking {
        repository.upsert(Contact("a", "Alice", 3_100_001, CallType.PRIVATE))
        // The event's source id 3100001 matches Alice's dmrId, so the logged event carries her
        // name and is marked as coming from a saved source.
        repository.log(RadioEvent(RadioEventType.RX_ENDED, sourceId = 3_100_001))
        val logged = repository.recentRadioEvents.first().single()
        assertEquals("Alice", logged.resolvedSourceName)
        assertEquals(true, logged.sourceWasSaved)
    }
}
