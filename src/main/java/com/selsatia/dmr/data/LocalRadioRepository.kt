/*
 * Exposes the local radio configuration tables as Room-backed flows of model objects, and runs
 * most writes through a LocalDataMutationBarrier call (mutate, mutateCps or
 * initializeAfterVerifiedDeletion) before any row changes. Writers validate their input with
 * RadioValidation first, then put multi-row changes inside a Room transaction, so a failed check
 * throws before anything is written. Initial setup picks its path from the barrier's current
 * state, and the CPS import and rollback paths need a CpsMutationLease. Read helpers build a
 * Codeplug snapshot inside one transaction, and a table-inventory check confirms that every user
 * table is empty.
 */
package com.selsatia.dmr.data

import androidx.room.withTransaction
import com.selsatia.dmr.core.database.DeviceIdentityEntity
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.DiagnosticSnapshot
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.ValidationResult
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.radio.cj1.Cj1RadioController
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * One instance is shared through injection, so every caller uses the same database handle and the
 * same mutation barrier.
 */
@Singleton
class LocalRadioRepository @Inject constructor(
    internal val database: LinkdDatabase,
    private val mutationBarrier: LocalDataMutationBarrier
) {
    /**
     * Emits the raw DeviceIdentityEntity, or null, without mapping it to a model, unlike the flows
     * below.
     */
    val latestDeviceIdentity: Flow<DeviceIdentityEntity?> = database.deviceIdentityDao().observeLatest()

    /**
     * Each flow re-maps the whole entity list into models on every emission from its DAO, so row
     * order and filtering come from the DAO query.
     */
    val profiles: Flow<List<RadioProfile>> = database.radioProfileDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val zones: Flow<List<Zone>> = database.zoneDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val channels: Flow<List<RadioChannel>> = database.channelDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val contacts: Flow<List<Contact>> = database.contactDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val talkgroups: Flow<List<Talkgroup>> = database.talkgroupDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val rxGroups: Flow<List<RxGroupList>> = database.rxGroupListDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val scanLists: Flow<List<ScanList>> = database.scanListDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val privacyProfiles: Flow<List<PrivacyProfile>> = database.privacyProfileDao().observeAll().map { entities -> entities.map { it.toModel() } }
    val recentRadioEvents: Flow<List<RadioEvent>> = database.radioEventDao().observeRecent().map { entities -> entities.map { it.toModel() } }
    val recentDiagnosticSnapshots: Flow<List<DiagnosticSnapshot>> = database.diagnosticDao().observeRecent().map { entities -> entities.map { it.toModel() } }

    /**
     * Both a radio profile and a zone must exist; && short-circuits, so the zone count is skipped
     * when there are no profiles.
     */
    suspend fun hasLocalSetup(): Boolean {
        return database.radioProfileDao().count() > 0 && database.zoneDao().count() > 0
    }

    /**
     * Builds a first local configuration in one shot; reopenAfterVerifiedDeletion is only
     * forwarded on the post-deletion path.
     */
    suspend fun initializeLocalSetup(
        profile: RadioProfile,
        zone: Zone,
        contacts: List<Contact> = emptyList(),
        talkgroups: List<Talkgroup> = emptyList(),
        rxGroups: List<RxGroupList> = emptyList(),
        scanLists: List<ScanList> = emptyList(),
        channels: List<RadioChannel> = emptyList(),
        reopenAfterVerifiedDeletion: () -> Unit = {}
    ) {
        // The body takes the reopen callback as a parameter so that both barrier paths can share
        // it. Every check runs before the transaction, so bad input throws
        // IllegalArgumentException with nothing written. The zone is first validated with its
        // default channel cleared, because those channels do not yet exist as rows. Uniqueness is
        // checked on channel positions, on (callType, dmrId) contact pairs (the same DMR ID may
        // appear once as GROUP and once as another type) and on talkgroup IDs. Positions 1, 2, 2
        // give 2 distinct values for 3 channels and fail.
        val initializeSetup: suspend (() -> Unit) -> Unit = { reopen ->
            requireValid(RadioValidation.radioProfile(profile), "Invalid local radio profile")
            val initialZone = zone.copy(defaultChannelId = null)
            requireValid(RadioValidation.zone(initialZone), "Invalid zone")
            require(channels.all { it.zoneId == zone.id }) { "Every initial channel must belong to the initial zone." }
            require(channels.map(RadioChannel::position).distinct().size == channels.size) {
                "Initial channel positions must be unique."
            }
            zone.defaultChannelId?.let { defaultId ->
                require(channels.any { it.id == defaultId }) {
                    "The initial default channel must be one of the initial channels."
                }
            }
            contacts.forEach { contact -> requireValid(RadioValidation.contact(contact), "Invalid contact") }
            require(contacts.map { it.callType to it.dmrId }.distinct().size == contacts.size) {
                "Initial contacts contain duplicate DMR ID and call-type pairs."
            }
            talkgroups.forEach { talkgroup -> requireValid(RadioValidation.talkgroup(talkgroup), "Invalid talkgroup") }
            require(talkgroups.map(Talkgroup::talkgroupId).distinct().size == talkgroups.size) {
                "Initial talkgroups contain duplicate talkgroup IDs."
            }
            val groupContactIds = contacts.filter { it.callType == CallType.GROUP }.map { it.id }.toSet()
            rxGroups.forEach { group ->
                requireValid(RadioValidation.rxGroup(group, groupContactIds), "Invalid RX group '${group.name}'")
            }
            val channelIds = channels.map { it.id }.toSet()
            scanLists.forEach { scanList ->
                requireValid(RadioValidation.scanList(scanList, channelIds), "Invalid scan list '${scanList.name}'")
            }
            channels.forEach { channel ->
                requireValid(
                    RadioValidation.channel(channel, Cj1RadioController.publicApiCapabilities),
                    "Invalid channel '${channel.name}'"
                )
            }
            database.withTransaction {
                // Both the stripped initialZone and the caller's original zone are handed over,
                // and the whole write shares one transaction, so an exception part-way rolls back
                // every inserted row.
                persistLocalSetup(
                    profile, initialZone, contacts, talkgroups, rxGroups,
                    scanLists, zone, channels, reopen
                )
            }
        }
        // The barrier state chosen at this moment decides the path. With OPEN, the body runs under
        // a normal mutate with a no-op reopen. With DELETED, the caller's callback is passed
        // through initializeAfterVerifiedDeletion.
        when (mutationBarrier.snapshot()) {
            LocalDataMutationBarrierState.OPEN -> mutationBarrier.mutate { initializeSetup {} }
            LocalDataMutationBarrierState.DELETED -> mutationBarrier.initializeAfterVerifiedDeletion {
                initializeSetup(reopenAfterVerifiedDeletion)
            }

            // Initialization while SEALED or already INITIALIZING throws IllegalStateException
            // with this code.
            LocalDataMutationBarrierState.SEALED,
            LocalDataMutationBarrierState.INITIALIZING ->
                error("LOCAL_DATA_INITIALIZATION_NOT_ALLOWED")
        }
    }

    /**
     * Validation runs inside the barrier block, so a rejected profile throws before the DAO
     * upsert.
     */
    suspend fun upsert(profile: RadioProfile) = mutationBarrier.mutate {
        requireValid(RadioValidation.radioProfile(profile), "Invalid local radio profile")
        database.radioProfileDao().upsert(profile.toEntity())
    }

    suspend fun upsert(zone: Zone) = mutationBarrier.mutate {
        requireValid(RadioValidation.zone(zone), "Invalid zone")
        // The default channel is looked up in the stored rows, not in the argument. It must exist
        // and carry this zone's id: a channel with zoneId "b" set as default for zone "a" is
        // rejected.
        zone.defaultChannelId?.let { defaultId ->
            val channel = requireNotNull(database.channelDao().get(defaultId)) {
                "The selected default channel no longer exists."
            }
            require(channel.zoneId == zone.id) { "A zone default channel must belong to that zone." }
        }
        database.zoneDao().upsert(zone.toEntity())
    }

    /**
     * The block is built by upsertZonesBlock and passed to the barrier as a value, not as a
     * trailing lambda.
     */
    suspend fun upsertZones(zones: List<Zone>) = mutationBarrier.mutate(upsertZonesBlock(zones))

    /**
     * Writes a zone together with its channels, for example a duplicated zone, applying the same
     * rules as initial setup to the channel list.
     */
    suspend fun upsertZoneWithChannels(zone: Zone, channels: List<RadioChannel>) = mutationBarrier.mutate {
        requireValid(RadioValidation.zone(zone), "Invalid zone")
        require(channels.all { it.zoneId == zone.id }) {
            "Every duplicated channel must belong to the new zone."
        }
        // Positions are compared only within the given list; rows already stored are not consulted
        // here.
        require(channels.map(RadioChannel::position).distinct().size == channels.size) {
            "Channel positions inside a zone must be unique."
        }
        channels.forEach { channel ->
            requireValid(RadioValidation.channel(channel, Cj1RadioController.publicApiCapabilities), "Invalid channel '${channel.name}'")
        }
        // The zone and channel rows commit or roll back together.
        database.withTransaction { upsertZoneWithChannelsRows(zone, channels) }
    }

    /**
     * The zone and its channels are removed in one transaction through deleteZoneWithChannels.
     */
    suspend fun deleteZone(zoneId: String) = mutationBarrier.mutate { database.withTransaction { deleteZoneWithChannels(zoneId) } }

    suspend fun upsert(channel: RadioChannel) = mutationBarrier.mutate {
        // Channels are validated against the capabilities published by
        // Cj1RadioController.publicApiCapabilities.
        requireValid(RadioValidation.channel(channel, Cj1RadioController.publicApiCapabilities), "Invalid channel '${channel.name}'")
        database.withTransaction { upsertChannel(channel) }
    }

    suspend fun setChannelFavorite(channelId: String, favorite: Boolean, updatedAt: Instant = Instant.now()) =
        mutationBarrier.mutate {
            // setFavorite returns the number of rows it changed; any count other than 1 means no
            // channel had that id, and check raises IllegalStateException.
            check(database.channelDao().setFavorite(channelId, favorite, updatedAt) == 1) {
                "The selected channel no longer exists."
            }
        }

    suspend fun deleteChannel(id: String) = mutationBarrier.mutate { database.withTransaction { deleteChannelRows(id) } }

    suspend fun upsert(contact: Contact) = mutationBarrier.mutate {
        requireValid(RadioValidation.contact(contact), "Invalid contact")
        database.contactDao().upsert(contact.toEntity())
    }

    /**
     * As with zones, the barrier receives a block prepared by upsertContactsBlock.
     */
    suspend fun upsertContacts(contacts: List<Contact>) = mutationBarrier.mutate(upsertContactsBlock(contacts))

    suspend fun deleteContact(id: String) = mutationBarrier.mutate { database.withTransaction { deleteContactRows(id) } }

    suspend fun upsertTalkgroupFromLocalEditor(talkgroup: Talkgroup) = mutationBarrier.mutate {
        requireValid(RadioValidation.talkgroup(talkgroup), "Invalid talkgroup")
        database.withTransaction { upsertTalkgroupRows(talkgroup) }
    }

    suspend fun deleteLocalTalkgroup(id: String) = mutationBarrier.mutate {
        database.withTransaction { deleteLocalTalkgroupRows(id) }
    }

    suspend fun upsert(rxGroup: RxGroupList) = mutationBarrier.mutate {
        // RX group members are checked against the current contact rows, taking one emission via
        // first(). Only contacts whose call type is GROUP count as valid members.
        val groupContactIds = database.contactDao().observeAll().first().filter { it.callType == CallType.GROUP }.map { it.id }.toSet()
        requireValid(RadioValidation.rxGroup(rxGroup, groupContactIds), "Invalid RX group '${rxGroup.name}'")
        database.rxGroupListDao().upsert(rxGroup.toEntity())
    }

    suspend fun deleteRxGroup(id: String) = mutationBarrier.mutate { database.withTransaction { deleteRxGroupWithChannels(id) } }

    /**
     * No RadioValidation call is made in this method; the work goes to upsertScanList inside a
     * transaction.
     */
    suspend fun upsert(scanList: ScanList) = mutationBarrier.mutate {
        database.withTransaction { upsertScanList(scanList) }
    }

    suspend fun deleteScanList(id: String) = mutationBarrier.mutate { database.withTransaction { deleteScanListWithChannels(id) } }

    /**
     * Note that zone moves from first to last position when forwarded to
     * repairStarterCodeplugBody.
     */
    suspend fun repairStarterCodeplug(
        zone: Zone,
        contacts: List<Contact>,
        talkgroups: List<Talkgroup>,
        rxGroups: List<RxGroupList>,
        channels: List<RadioChannel>,
        scanLists: List<ScanList>
    ) = mutationBarrier.mutate(
        { repairStarterCodeplugBody(contacts, talkgroups, rxGroups, channels, scanLists, zone) }
    )

    /**
     * A single transaction keeps the table reads that follow consistent with each other.
     */
    suspend fun codeplugSnapshot(): Codeplug? = database.withTransaction { codeplugSnapshotInsideTransaction() }

    internal suspend fun codeplugSnapshotInsideTransaction(): Codeplug? {
        // Returns null when no profile row exists, and only the first profile row is used.
        // Talkgroups and privacy profiles are not read into the Codeplug.
        val profile = database.radioProfileDao().observeAll().first().firstOrNull()?.toModel() ?: return null
        return Codeplug(
            profile = profile,
            zones = database.zoneDao().observeAll().first().map { it.toModel() },
            channels = database.channelDao().observeAll().first().map { it.toModel() },
            contacts = database.contactDao().observeAll().first().map { it.toModel() },
            rxGroupLists = database.rxGroupListDao().observeAll().first().map { it.toModel() },
            scanLists = database.scanListDao().observeAll().first().map { it.toModel() },
        )
    }

    /**
     * The public import runs importSanitizedCodeplug under an ordinary barrier mutation and
     * returns nothing.
     */
    suspend fun importCodeplug(codeplug: Codeplug) {
        mutationBarrier.mutate { importSanitizedCodeplug(codeplug) }
    }

    /**
     * The CPS import runs under mutateCps and needs the caller's lease. prepareRollback receives
     * two Codeplug values from the transaction, and the call yields a CpsCodeplugImportReceipt.
     */
    internal suspend fun importCodeplug(
        codeplug: Codeplug,
        preserveExistingLocalPrivacyAssignments: Boolean,
        cpsMutationLease: LocalDataMutationBarrier.CpsMutationLease,
        prepareRollback: (Codeplug, Codeplug) -> Unit
    ): CpsCodeplugImportReceipt = mutationBarrier.mutateCps(
        cpsMutationLease,
        { importCodeplugTransaction(preserveExistingLocalPrivacyAssignments, codeplug, prepareRollback) },
    )

    /**
     * Restores a baseline under the same lease, given the codeplug that the import was expected to
     * have committed.
     */
    internal suspend fun restoreCpsRollback(
        baseline: Codeplug,
        expectedCommitted: Codeplug,
        cpsMutationLease: LocalDataMutationBarrier.CpsMutationLease
    ) {
        mutationBarrier.mutateCps(
            cpsMutationLease,
            { restoreCpsRollbackBody(baseline, expectedCommitted) },
        )
    }

    /**
     * Converts every section to entities and passes them to one DAO call. Unlike the public
     * writers, no barrier call is made here.
     */
    internal suspend fun importNonSecretCodeplug(codeplug: Codeplug) {
        database.codeplugTransactionDao().importNonSecretCodeplug(
            profile = codeplug.profile.toEntity(),
            zones = codeplug.zones.map(Zone::toEntity),
            channels = codeplug.channels.map(RadioChannel::toEntity),
            contacts = codeplug.contacts.map(Contact::toEntity),
            rxGroups = codeplug.rxGroupLists.map(RxGroupList::toEntity),
            scanLists = codeplug.scanLists.map(ScanList::toEntity),
        )
    }

    /**
     * Room's clearAllTables, called directly without a barrier call.
     */
    internal suspend fun clearAllLocalData() = database.clearAllTables()

    /**
     * Lists the user tables from sqlite_master, leaving out SQLite's own tables, android_metadata
     * and room_master_table. The list must equal USER_ROOM_TABLE_NAMES exactly, or
     * IllegalStateException is thrown. For example, one extra or missing table breaks the check
     * before any row is probed.
     */
    suspend fun allUserRoomTablesEmpty(): Boolean = database.withTransaction {
        val db = database.openHelper.readableDatabase
        val actualTables = buildSet {
            db.query(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT IN ('android_metadata', 'room_master_table')"
            ).use { cursor ->
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
        check(actualTables == USER_ROOM_TABLE_NAMES) { "LOCAL_DATA_ROOM_TABLE_INVENTORY_MISMATCH" }
        // Each table is probed with LIMIT 1; all() stops at the first table that has a row and
        // returns false.
        USER_ROOM_TABLE_NAMES.all { table ->
            db.query("SELECT 1 FROM `$table` LIMIT 1").use { !it.moveToFirst() }
        }
    }

    /**
     * The event is written by LogRadioEventWork, invoked on this repository inside a transaction,
     * with an optional retainAfter instant.
     */
    suspend fun log(event: RadioEvent, retainAfter: Instant? = null) = mutationBarrier.mutate {
        database.withTransaction { LogRadioEventWork(event, this, retainAfter)() }
    }

    /**
     * Retention is applied against now, which defaults to the current clock so that tests can pass
     * a fixed instant.
     */
    suspend fun applyRadioEventRetention(
        policy: MetadataRetentionPolicy,
        now: Instant = Instant.now()
    ) = mutationBarrier.mutate { database.withTransaction { applyRadioEventRetentionRows(policy, now) } }

    suspend fun pruneExpiredEphemeralSecurityMetadata(now: Instant = Instant.now()) =
        mutationBarrier.mutate { database.withTransaction { PruneExpiredEphemeralSecurityMetadataWork(this, now)() } }

    /**
     * Only events of type RX_STARTED and RX_ENDED are removed; every other event type is kept.
     */
    suspend fun clearCompletedReceivedCallHistory(): Unit = mutationBarrier.mutate {
        database.radioEventDao().deleteByTypes(listOf("RX_STARTED", "RX_ENDED"))
    }

    /**
     * Returns the stored DiagnosticSnapshot built from the diagnostics, the radio state and the
     * timestamp.
     */
    suspend fun saveDiagnosticSnapshot(diagnostics: RadioDiagnostics, radioState: RadioState, timestamp: Instant = Instant.now()): DiagnosticSnapshot =
        mutationBarrier.mutate { saveDiagnosticSnapshotBody(diagnostics, radioState, timestamp) }

    /**
     * The issue messages are joined with joinToString's default ", " separator, so two issues give
     * "Invalid zone: first, second".
     */
    internal fun requireValid(validation: ValidationResult, prefix: String) {
        if (!validation.isValid) {
            throw IllegalArgumentException("$prefix: ${validation.issues.joinToString { it.message }}")
        }
    }

    private companion object {
        const val MAX_EVENT_LOG_ENTRIES = 2_000
        const val MAX_DIAGNOSTIC_SNAPSHOTS = 100
        /**
         * These names must match the live schema exactly for allUserRoomTablesEmpty; adding or
         * renaming a table without updating this set makes that check throw.
         */
        val USER_ROOM_TABLE_NAMES = setOf(
            "radio_profiles",
            "zones",
            "channels",
            "contacts",
            "talkgroups",
            "rx_group_lists",
            "scan_lists",
            "privacy_profiles",
            "radio_event_log",
            "coverage_points",
            "diagnostic_snapshots",
            "device_identities",
            "provisioning_grant_claims",
            "mesh_neighbors",
            "mesh_routes",
            "direct_peer_outgoing",
            "direct_peer_inbound_claims",
            "signed_configuration_nonces",
            "pending_signed_configuration_receipts",
        )
    }
}
