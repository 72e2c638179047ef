/*
 * Room data access that swaps the stored codeplug as one unit. The codeplug is one radio profile
 * with its zones, channels, contacts, receive group lists and scan lists. The per-table clear and
 * insert methods are building blocks. importNonSecretCodeplug runs them inside a single
 * transaction, emptying all six tables and then refilling them.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CodeplugTransactionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(profile: RadioProfileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertZones(zones: List<ZoneEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChannels(channels: List<ChannelEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertContacts(contacts: List<ContactEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRxGroups(groups: List<RxGroupListEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertScanLists(scanLists: List<ScanListEntity>)

    @Query("DELETE FROM channels")
    suspend fun clearChannels()

    @Query("DELETE FROM zones")
    suspend fun clearZones()

    @Query("DELETE FROM contacts")
    suspend fun clearContacts()

    @Query("DELETE FROM rx_group_lists")
    suspend fun clearRxGroups()

    @Query("DELETE FROM scan_lists")
    suspend fun clearScanLists()

    @Query("DELETE FROM radio_profiles")
    suspend fun clearProfiles()

    /** Replaces the whole stored codeplug; channels are written last as they reference the other tables. */
    @Transaction
    suspend fun importNonSecretCodeplug(
        profile: RadioProfileEntity,
        zones: List<ZoneEntity>,
        channels: List<ChannelEntity>,
        contacts: List<ContactEntity>,
        rxGroups: List<RxGroupListEntity>,
        scanLists: List<ScanListEntity>,
    ) {
        // Tables are emptied in roughly the reverse of the insert order, with channels first, so
        // no cleared table is still pointed at by rows that remain. If any step throws, the
        // transaction rolls back and the previous codeplug stays intact.
        clearChannels()
        clearScanLists()
        clearRxGroups()
        clearContacts()
        clearZones()
        clearProfiles()
        // Every table has just been emptied, so REPLACE never meets an old row here. An empty list
        // simply leaves its table empty, so importing zero contacts yields no contacts.
        upsertProfile(profile)
        upsertZones(zones)
        upsertContacts(contacts)
        upsertRxGroups(rxGroups)
        upsertScanLists(scanLists)
        upsertChannels(channels)
    }
}
