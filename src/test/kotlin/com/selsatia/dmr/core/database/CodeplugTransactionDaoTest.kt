/*
 * Checks that the codeplug transaction DAO's non-secret import replaces the whole stored codeplug,
 * and that a failed import leaves the previous one untouched. Each test builds rows through the
 * model types' toEntity conversions and runs the import against an in-memory Room database. It
 * then reads the channel, zone and contact tables back through each table's own DAO, taking only
 * the first emission of its observeAll flow.
 */
package com.selsatia.dmr.core.database

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Zone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeplugTransactionDaoTest {
    /**
     * Main-thread queries are allowed because the tests call the DAOs from runBlocking on the test
     * thread. JUnit creates a new instance for each test, so each test gets its own empty
     * database.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        LinkdDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val dao = database.codeplugTransactionDao()

    @After
    fun close() = database.close()

    private fun channel(id: String, zoneId: String, position: Int) =
        RadioChannel(id, zoneId, "Channel $id", position, RadioMode.ANALOG_FM, 446_006_250L, 446_006_250L).toEntity()

    /**
     * Each import carries one zone, one group contact, one RX group naming that contact and one
     * scan list naming every given channel, all keyed by zoneId. Two imports with different zone
     * ids therefore share no row id except the profile p.
     */
    private suspend fun import(zoneId: String, channels: List<ChannelEntity>) = dao.importNonSecretCodeplug(
        profile = RadioProfile("p", "Profile", 1234, "N0CALL").toEntity(),
        zones = listOf(Zone(zoneId, "Zone $zoneId", 0).toEntity()),
        channels = channels,
        contacts = listOf(Contact("g-$zoneId", "Group", 9, CallType.GROUP).toEntity()),
        rxGroups = listOf(RxGroupList("rx-$zoneId", "RX", listOf("g-$zoneId")).toEntity()),
        scanLists = listOf(ScanList("s-$zoneId", "Scan", channels.map { it.id }).toEntity()),
    )

    private suspend fun channelIds() = database.channelDao().observeAll().first().map { it.id }

    @Test
    fun importReplacesTheStoredCodeplug() = runBlocking {
        import("a", listOf(channel("1", "a", 0), channel("2", "a", 1)))
        import("b", listOf(channel("3", "b", 0)))
        // Only the second import's rows remain: channels 1 and 2, zone a and contact g-a from the
        // first import are gone rather than merged.
        assertEquals(listOf("3"), channelIds())
        assertEquals(listOf("b"), database.zoneDao().observeAll().first().map { it.id })
        assertEquals(listOf("g-b"), database.contactDao().observeAll().first().map { it.id })
    }

    @Test
    fun aFailingImportLeavesThePreviousCodeplug() = runBlocking {
        import("a", listOf(channel("1", "a", 0)))
        // The channel names a zone the import does not carry, so the foreign key refuses it.
        assertThrows(Exception::class.java) { runBlocking { import("b", listOf(channel("3", "missing", 0))) } }
        // Channel 1 and zone a survive, and zone b is absent even though the failed import carried
        // it, so the failed import is undone as a whole.
        assertEquals(listOf("1"), channelIds())
        assertEquals(listOf("a"), database.zoneDao().observeAll().first().map { it.id })
    }
}
