/*
 * Defines the concrete Room database: it creates, validates and tracks nineteen SQLite tables and
 * hands out one lazily built DAO implementation per DAO type. When Room opens the file it drives
 * the anonymous RoomOpenDelegate. createAllTables builds a fresh schema, onOpen turns on foreign
 * keys and starts change tracking, and onValidateSchema compares each live table with the expected
 * columns, foreign keys and indices, failing on the first difference. createInvalidationTracker
 * and clearAllTables repeat the same table list, so a table added to the schema has to appear in
 * both. The DAO accessors pass this database instance to each implementation and cache the result
 * in volatile fields.
 */
package com.selsatia.dmr.core.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Final subclass of LinkdDatabase that Room instantiates. It supplies the open delegate, the
 * invalidation tracker, the table clearing, the converter and auto-migration hooks, and one
 * accessor per DAO. The unchecked suppression covers the raw generic collections built in the
 * hooks below.
 */
@SuppressWarnings("unchecked")
public final class LinkdDatabase_Impl extends LinkdDatabase {
  /**
   * Each DAO field starts null and is filled at most once by its accessor while holding this
   * object's monitor. Marking it volatile lets threads on the unsynchronized fast path see the
   * fully built instance rather than a half-published reference.
   */
  private volatile RadioProfileDao _radioProfileDao;

  /**
   * Caches the ZoneDao_Impl. Zones are the parent rows of channels, so deleting a zone row can
   * cascade into the channels table once foreign keys are on.
   */
  private volatile ZoneDao _zoneDao;

  /**
   * Caches the ChannelDao_Impl. It works on the widest table here, which is also the only one with
   * a declared foreign key.
   */
  private volatile ChannelDao _channelDao;

  /**
   * Caches the ContactDao_Impl. It reads and writes contacts, which are unique per dmrId and
   * callType pair.
   */
  private volatile ContactDao _contactDao;

  /**
   * Caches the TalkgroupDao_Impl. It reads and writes talkgroups, which are unique per
   * talkgroupId.
   */
  private volatile TalkgroupDao _talkgroupDao;

  /**
   * Caches the RxGroupListDao_Impl. It reads and writes rx_group_lists, whose contactIds column is
   * plain TEXT with no foreign key to contacts.
   */
  private volatile RxGroupListDao _rxGroupListDao;

  /**
   * Caches the ScanListDao_Impl. It reads and writes scan_lists, which store channel references as
   * TEXT with no foreign key.
   */
  private volatile ScanListDao _scanListDao;

  /**
   * Caches the PrivacyProfileDao_Impl. It reads and writes privacy_profiles, where the key blob
   * column is a nullable BLOB.
   */
  private volatile PrivacyProfileDao _privacyProfileDao;

  /**
   * Caches the RadioEventDao_Impl. It reads and writes radio_event_log, which is indexed on
   * timestamp and channelId.
   */
  private volatile RadioEventDao _radioEventDao;

  /**
   * Caches the CoverageDao_Impl. It reads and writes coverage_points, whose rows keep their
   * channelId even if that channel row is deleted, because no foreign key is declared.
   */
  private volatile CoverageDao _coverageDao;

  /**
   * Caches the DiagnosticDao_Impl. It reads and writes diagnostic_snapshots, which are indexed on
   * timestamp only.
   */
  private volatile DiagnosticDao _diagnosticDao;

  /**
   * Caches the DeviceIdentityDao_Impl. It reads and writes device_identities, where radioId is
   * unique across rows.
   */
  private volatile DeviceIdentityDao _deviceIdentityDao;

  /**
   * Caches the ProvisioningGrantClaimDao_Impl. The matching table is keyed by grantId alone, so
   * each grant can be claimed by at most one row.
   */
  private volatile ProvisioningGrantClaimDao _provisioningGrantClaimDao;

  /**
   * Caches the MeshNeighborDao_Impl. It reads and writes mesh_neighbors, which are keyed by
   * deviceId; radioId is indexed but may repeat.
   */
  private volatile MeshNeighborDao _meshNeighborDao;

  /**
   * Caches the MeshRouteDao_Impl. It reads and writes mesh_routes, which are keyed by routeId and
   * indexed by talkgroupId and expiresAt.
   */
  private volatile MeshRouteDao _meshRouteDao;

  /**
   * Caches the DirectPeerQueueDao_Impl. Both the direct_peer_outgoing and
   * direct_peer_inbound_claims tables sit on the message-id keyed side of this queue.
   */
  private volatile DirectPeerQueueDao _directPeerQueueDao;

  /**
   * Caches the SignedConfigurationNonceDao_Impl. Its table is keyed by nonce, so a repeated nonce
   * collides on the primary key.
   */
  private volatile SignedConfigurationNonceDao _signedConfigurationNonceDao;

  /**
   * Caches the SignedConfigurationReceiptDao_Impl. Its table,
   * pending_signed_configuration_receipts, holds one row per envelopeId.
   */
  private volatile SignedConfigurationReceiptDao _signedConfigurationReceiptDao;

  /**
   * Caches the CodeplugTransactionDao_Impl. The field follows the same lazy, once-only pattern as
   * the other DAO fields.
   */
  private volatile CodeplugTransactionDao _codeplugTransactionDao;

  /**
   * Builds the delegate Room uses to create, open, migrate and check the SQLite file. The delegate
   * carries the schema version and identity hashes that Room compares with what the file records.
   */
  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first argument, 12, is the schema version. The second string is the identity hash, and
    // it is the same value written into room_master_table below; if the two ever differ, Room
    // treats the file as a different schema. The third argument is the legacy-form hash that Room
    // also accepts when matching an existing file.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(12, "912fbd214671ca52c2b9021288d71a96", "66c839dfe0c418aab6b0a7563d80744b") {
      // Runs on a database with no schema yet. Every statement uses IF NOT EXISTS, so a table or
      // index that is already present is left untouched rather than raising an error. The last two
      // statements record the identity hash so later opens can recognise this schema.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // radio_profiles holds profile rows keyed by a TEXT id. Its privacyProfileId is nullable
        // and has no foreign key, so a profile may name a privacy profile row that does not exist.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `radio_profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `radioId` INTEGER NOT NULL, `callsign` TEXT NOT NULL, `defaultPower` TEXT NOT NULL, `defaultColorCode` INTEGER NOT NULL, `defaultSlot` INTEGER NOT NULL, `privacyProfileId` TEXT, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // zones are keyed by TEXT id with a nullable defaultChannelId. No foreign key points back
        // to channels, so a zone can keep a stale default channel id after that channel is
        // removed.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `zones` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `defaultChannelId` TEXT, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // channels is the widest table. zoneId is NOT NULL and references zones(id) with ON DELETE
        // CASCADE, so deleting one zone row deletes every channel in it, but only on connections
        // where foreign_keys is on. Four columns carry defaults so inserts may omit them:
        // talkerAlias gets '', analogSquelch gets 5 and analogMonitorEnabled gets 0.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `channels` (`id` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `mode` TEXT NOT NULL, `rxFrequencyHz` INTEGER NOT NULL, `txFrequencyHz` INTEGER NOT NULL, `receiveOnly` INTEGER NOT NULL, `bandwidth` TEXT NOT NULL, `power` TEXT NOT NULL, `colorCode` INTEGER, `receiveTimeSlot` INTEGER, `transmitTimeSlot` INTEGER, `radioProfileId` TEXT, `contactId` TEXT, `rxGroupListId` TEXT, `callType` TEXT, `talkerAlias` TEXT NOT NULL DEFAULT '', `emergencyProfileId` TEXT, `analogRxToneType` TEXT, `analogRxToneValue` TEXT, `analogTxToneType` TEXT, `analogTxToneValue` TEXT, `analogSquelch` INTEGER NOT NULL DEFAULT 5, `analogMonitorEnabled` INTEGER NOT NULL DEFAULT 0, `scanListId` TEXT, `privacyProfileId` TEXT, `admitCriteria` TEXT NOT NULL, `busyChannelLockout` INTEGER NOT NULL, `timeoutSeconds` INTEGER NOT NULL, `timeoutPreAlertSeconds` INTEGER NOT NULL, `channelMode` TEXT NOT NULL, `gpsLoggingEnabled` INTEGER NOT NULL, `recordingEnabled` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`zoneId`) REFERENCES `zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Plain index on zoneId that speeds lookups of a zone's channels and the cascade delete
        // search.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_channels_zoneId` ON `channels` (`zoneId`)");
        // The unique (zoneId, position) index means no two channels in one zone may share a
        // position. For example, zone A at position 3 twice is rejected, while zone A at 3
        // together with zone B at 3 is allowed. SQLite checks this per row, so a renumbering that
        // briefly puts two channels of one zone on the same position fails.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_channels_zoneId_position` ON `channels` (`zoneId`, `position`)");
        // Indexes contactId so channels pointing at a given contact can be found without a full
        // scan. contactId has no foreign key.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_channels_contactId` ON `channels` (`contactId`)");
        // Indexes scanListId for the same reason. A null scanListId is still indexed, and many
        // channels may share it.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_channels_scanListId` ON `channels` (`scanListId`)");
        // contacts gets defaults on its later columns: alias, notes and allowedCallTypes default
        // to '', and source defaults to 'LOCAL'. This lets inserts that omit them still satisfy
        // NOT NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `dmrId` INTEGER NOT NULL, `callType` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `alias` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL DEFAULT '', `source` TEXT NOT NULL DEFAULT 'LOCAL', `allowedCallTypes` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))");
        // A contact is unique per (dmrId, callType) pair. The same dmrId may appear once for each
        // distinct callType, but a second row with both values equal is rejected.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_contacts_dmrId_callType` ON `contacts` (`dmrId`, `callType`)");
        // talkgroups rows carry an internal TEXT id plus the numeric talkgroupId. memberPolicy
        // defaults to 'LOCAL_CONFIGURATION' when an insert omits it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `talkgroups` (`id` TEXT NOT NULL, `talkgroupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `priority` TEXT NOT NULL, `emergencyPriority` INTEGER NOT NULL, `allowedTransports` TEXT NOT NULL, `memberPolicy` TEXT NOT NULL DEFAULT 'LOCAL_CONFIGURATION', `privacyPolicy` TEXT NOT NULL, `scanEnabled` INTEGER NOT NULL, `authorization` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Makes talkgroupId unique, so a second row reusing a talkgroup number conflicts even when
        // its TEXT id differs.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_talkgroups_talkgroupId` ON `talkgroups` (`talkgroupId`)");
        // rx_group_lists stores its member references in one NOT NULL TEXT column, contactIds. The
        // database does not check that those ids exist in contacts.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `rx_group_lists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `contactIds` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // scan_lists stores channelIds as TEXT plus two nullable priority channel ids. None of
        // them is a foreign key, so removing a channel does not update any scan list.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `scan_lists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `channelIds` TEXT NOT NULL, `priorityOneChannelId` TEXT, `priorityTwoChannelId` TEXT, `holdTimeMs` INTEGER NOT NULL, `resumeMode` TEXT NOT NULL, `talkbackEnabled` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // privacy_profiles keeps keyId, keySlot and encryptedKeyBlob nullable, so a profile row
        // can exist without any key material stored.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `privacy_profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `algorithm` TEXT NOT NULL, `keyId` INTEGER, `keySlot` INTEGER, `encryptedKeyBlob` BLOB, `interopStatus` TEXT NOT NULL, `verifiedMotorolaModels` TEXT NOT NULL, `verifiedModuleFirmware` TEXT, `verifiedAppVersion` TEXT, `verifiedAt` TEXT, `rotationAt` TEXT, PRIMARY KEY(`id`))");
        // radio_event_log keeps most measurement columns nullable, so an event row can be written
        // with only id, timestamp, eventType, transport and privacyDetected set. transport has a
        // TEXT default used when an insert leaves it out.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `radio_event_log` (`id` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `channelId` TEXT, `eventType` TEXT NOT NULL, `sourceId` INTEGER, `resolvedSourceName` TEXT, `sourceWasSaved` INTEGER, `transport` TEXT NOT NULL DEFAULT 'CJ1_RF', `targetId` INTEGER, `callType` TEXT, `talkgroup` INTEGER, `slot` INTEGER, `colorCode` INTEGER, `rssi` INTEGER, `ber` REAL, `durationMs` INTEGER, `privacyDetected` INTEGER NOT NULL, `relayRegion` TEXT, `hopCount` INTEGER, PRIMARY KEY(`id`))");
        // Indexes timestamp so time-ordered and time-range scans of the event log avoid a full
        // scan.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_radio_event_log_timestamp` ON `radio_event_log` (`timestamp`)");
        // Indexes channelId. The column is nullable, and rows with a null channelId are still
        // stored in the index.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_radio_event_log_channelId` ON `radio_event_log` (`channelId`)");
        // coverage_points ties each sample to a channelId that is NOT NULL but not a foreign key.
        // Latitude, longitude and accuracyMeters are required REAL values, while rssi and ber may
        // be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `coverage_points` (`id` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `channelId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracyMeters` REAL NOT NULL, `rssi` INTEGER, `ber` REAL, `power` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Index for time-ordered or time-range reads of coverage samples.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_coverage_points_timestamp` ON `coverage_points` (`timestamp`)");
        // Index for per-channel reads of coverage samples.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_coverage_points_channelId` ON `coverage_points` (`channelId`)");
        // diagnostic_snapshots requires only id, timestamp and moduleState. Every reading and
        // error field may be null when it was not available.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `diagnostic_snapshots` (`id` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `moduleState` TEXT NOT NULL, `firmwareVersion` TEXT, `temperature` REAL, `battery` INTEGER, `rssi` INTEGER, `ber` REAL, `lastErrorCode` TEXT, `lastErrorMessage` TEXT, PRIMARY KEY(`id`))");
        // The only index on snapshots is timestamp, so reads filtered by other columns scan the
        // table.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_diagnostic_snapshots_timestamp` ON `diagnostic_snapshots` (`timestamp`)");
        // device_identities stores the public key and the signed certificate as NOT NULL BLOBs,
        // plus a certificate hash as TEXT. revoked is an INTEGER used as a flag, and the remaining
        // columns are also NOT NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_identities` (`id` TEXT NOT NULL, `radioId` INTEGER NOT NULL, `alias` TEXT NOT NULL, `publicKeySpki` BLOB NOT NULL, `signedCertificate` BLOB NOT NULL, `certificateSha256` TEXT NOT NULL, `role` TEXT NOT NULL, `authorizedTalkgroupIds` TEXT NOT NULL, `expiresAt` TEXT NOT NULL, `revoked` INTEGER NOT NULL, `revocationCheckedAt` TEXT NOT NULL, `verificationEvidenceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Unique radioId index: each radio id can map to at most one identity row, even though the
        // primary key is the separate TEXT id.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_device_identities_radioId` ON `device_identities` (`radioId`)");
        // Indexes expiresAt, a TEXT column, so range queries on it compare strings. Ordering only
        // matches time order if the stored format sorts lexically.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_identities_expiresAt` ON `device_identities` (`expiresAt`)");
        // Indexes the revoked flag so rows can be filtered by it without a scan.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_identities_revoked` ON `device_identities` (`revoked`)");
        // Indexes revocationCheckedAt, which is stored as TEXT like the other timestamps in this
        // table.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_identities_revocationCheckedAt` ON `device_identities` (`revocationCheckedAt`)");
        // provisioning_grant_claims keys a claim by grantId. Inserting the same grantId twice hits
        // the primary key, which the DAO's conflict strategy must resolve.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `provisioning_grant_claims` (`grantId` TEXT NOT NULL, `expiresAt` TEXT NOT NULL, PRIMARY KEY(`grantId`))");
        // The expiresAt index supports finding or deleting expired claims by range.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_provisioning_grant_claims_expiresAt` ON `provisioning_grant_claims` (`expiresAt`)");
        // mesh_neighbors is keyed by deviceId. Link metrics are required, while batteryPercent and
        // temperatureCelsius may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `mesh_neighbors` (`deviceId` TEXT NOT NULL, `radioId` INTEGER NOT NULL, `lastSeen` TEXT NOT NULL, `linkType` TEXT NOT NULL, `rttMs` INTEGER NOT NULL, `packetLossPercent` REAL NOT NULL, `jitterMs` INTEGER NOT NULL, `batteryPercent` INTEGER, `temperatureCelsius` REAL, `externalPower` INTEGER NOT NULL, `moving` INTEGER NOT NULL, `routeScore` REAL NOT NULL, `expiresAt` TEXT NOT NULL, `authenticationEvidenceId` TEXT NOT NULL, PRIMARY KEY(`deviceId`))");
        // Non-unique index on radioId, so several neighbor rows may share one radio id.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_mesh_neighbors_radioId` ON `mesh_neighbors` (`radioId`)");
        // Indexes lastSeen, stored as TEXT, for recency ordering.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_mesh_neighbors_lastSeen` ON `mesh_neighbors` (`lastSeen`)");
        // Indexes expiresAt for expiry sweeps over neighbor rows.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_mesh_neighbors_expiresAt` ON `mesh_neighbors` (`expiresAt`)");
        // mesh_routes quotes the `primary` column with backticks because PRIMARY is an SQL
        // keyword. Any hand-written query against this column needs the same quoting.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `mesh_routes` (`routeId` TEXT NOT NULL, `talkgroupId` INTEGER NOT NULL, `sourceNode` TEXT NOT NULL, `destinationSet` TEXT NOT NULL, `hopCount` INTEGER NOT NULL, `primary` INTEGER NOT NULL, `qualityScore` REAL NOT NULL, `routeEpoch` INTEGER NOT NULL, `expiresAt` TEXT NOT NULL, `authenticationEvidenceId` TEXT NOT NULL, PRIMARY KEY(`routeId`))");
        // Indexes talkgroupId so the routes for one talkgroup can be found without a scan.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_mesh_routes_talkgroupId` ON `mesh_routes` (`talkgroupId`)");
        // Indexes expiresAt for expiry sweeps over routes.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_mesh_routes_expiresAt` ON `mesh_routes` (`expiresAt`)");
        // direct_peer_outgoing holds queued messages with a NOT NULL BLOB payload. Times are
        // INTEGER milliseconds (createdAtMs, expiresAtMs) rather than the TEXT timestamps used
        // elsewhere.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `direct_peer_outgoing` (`messageId` TEXT NOT NULL, `sourcePeerId` TEXT NOT NULL, `destinationPeerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `priority` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `expiresAtMs` INTEGER NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`messageId`))");
        // Indexes destinationPeerId so the queue for one peer can be read without a scan.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_direct_peer_outgoing_destinationPeerId` ON `direct_peer_outgoing` (`destinationPeerId`)");
        // Indexes expiresAtMs so expired messages can be removed by a numeric range.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_direct_peer_outgoing_expiresAtMs` ON `direct_peer_outgoing` (`expiresAtMs`)");
        // direct_peer_inbound_claims records only a messageId and its expiry. A second claim for
        // the same messageId collides on the primary key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `direct_peer_inbound_claims` (`messageId` TEXT NOT NULL, `expiresAtMs` INTEGER NOT NULL, PRIMARY KEY(`messageId`))");
        // Indexes expiresAtMs so old inbound claims can be purged by range.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_direct_peer_inbound_claims_expiresAtMs` ON `direct_peer_inbound_claims` (`expiresAtMs`)");
        // signed_configuration_nonces is keyed by nonce. Each row also stores the envelope id and
        // the signed message hash, with an INTEGER millisecond expiry.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `signed_configuration_nonces` (`nonce` TEXT NOT NULL, `envelopeId` TEXT NOT NULL, `signedMessageSha256` TEXT NOT NULL, `expiresAtMs` INTEGER NOT NULL, PRIMARY KEY(`nonce`))");
        // Indexes expiresAtMs so expired nonces can be dropped by range.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_signed_configuration_nonces_expiresAtMs` ON `signed_configuration_nonces` (`expiresAtMs`)");
        // pending_signed_configuration_receipts holds one row per envelopeId. appliedConfigVersion
        // is the only nullable column.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_signed_configuration_receipts` (`envelopeId` TEXT NOT NULL, `organizationId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `outcome` TEXT NOT NULL, `appliedConfigVersion` TEXT, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`envelopeId`))");
        // The composite index orders rows by organizationId, then deviceId, then createdAtMs. A
        // query fixing the first two columns can therefore read one device's receipts in creation
        // order straight from the index.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_pending_signed_configuration_receipts_organizationId_deviceId_createdAtMs` ON `pending_signed_configuration_receipts` (`organizationId`, `deviceId`, `createdAtMs`)");
        // Creates Room's bookkeeping table, which holds the schema identity hash that later opens
        // compare against.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed key 42 keeps a single row: rerunning this overwrites
        // that row instead of adding a second one. The hash written here matches the identity hash
        // given to the delegate constructor.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '912fbd214671ca52c2b9021288d71a96')");
      }

      // Drops every table that createAllTables creates, each with IF EXISTS so a missing table is
      // skipped without error. room_master_table is not dropped here. Dropping a table also
      // removes its indices, so no separate DROP INDEX is needed.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `radio_profiles`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `zones`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `channels`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `contacts`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `talkgroups`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `rx_group_lists`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `scan_lists`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `privacy_profiles`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `radio_event_log`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `coverage_points`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `diagnostic_snapshots`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_identities`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `provisioning_grant_claims`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `mesh_neighbors`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `mesh_routes`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `direct_peer_outgoing`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `direct_peer_inbound_claims`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `signed_configuration_nonces`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_signed_configuration_receipts`");
      }

      // Called for a newly created database. Nothing is seeded here; the tables come only from
      // createAllTables.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        // Sets up Room's change tracking on this connection so that observers of the tables listed
        // in createInvalidationTracker are notified of writes.
        internalInitInvalidationTracker(connection);
      }

      // Before a migration runs, Room's full-text sync triggers are removed so that migration
      // steps can alter tables without those triggers firing. No FTS shadow tables are declared in
      // this class.
      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // No work is needed after migrations: schema checking happens separately in
      // onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected shape of each table in turn and compares it with what SQLite reports,
      // returning at the first mismatch. The failure message names the table and entity class and
      // prints both the expected and the found TableInfo, and Room rejects the open with it. If
      // every table matches, the result is valid with no message.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column takes its name, declared type, NOT NULL flag, primary key position (1 for
        // the key column, 0 otherwise), default value text and origin. The map capacity, 10 here,
        // equals the number of columns put into it.
        final Map<String, TableInfo.Column> _columnsRadioProfiles = new HashMap<String, TableInfo.Column>(10);
        _columnsRadioProfiles.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("radioId", new TableInfo.Column("radioId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("callsign", new TableInfo.Column("callsign", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("defaultPower", new TableInfo.Column("defaultPower", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("defaultColorCode", new TableInfo.Column("defaultColorCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("defaultSlot", new TableInfo.Column("defaultSlot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("privacyProfileId", new TableInfo.Column("privacyProfileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioProfiles.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // radio_profiles declares no foreign keys and no indices, so both expected sets stay
        // empty. Any extra foreign key or index on disk therefore counts as a mismatch.
        final Set<TableInfo.ForeignKey> _foreignKeysRadioProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRadioProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRadioProfiles = new TableInfo("radio_profiles", _columnsRadioProfiles, _foreignKeysRadioProfiles, _indicesRadioProfiles);
        // Reads the table's actual columns, foreign keys and indices from SQLite on this
        // connection, to compare with the expected shape above.
        final TableInfo _existingRadioProfiles = TableInfo.read(connection, "radio_profiles");
        // TableInfo equality covers columns, foreign keys and indices together, so a difference in
        // any of the three fails here and stops further checks.
        if (!_infoRadioProfiles.equals(_existingRadioProfiles)) {
          return new RoomOpenDelegate.ValidationResult(false, "radio_profiles(com.selsatia.dmr.core.database.RadioProfileEntity).\n"
                  + " Expected:\n" + _infoRadioProfiles + "\n"
                  + " Found:\n" + _existingRadioProfiles);
        }
        // zones expects six columns, with defaultChannelId as the only nullable one (notNull
        // false).
        final Map<String, TableInfo.Column> _columnsZones = new HashMap<String, TableInfo.Column>(6);
        _columnsZones.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("defaultChannelId", new TableInfo.Column("defaultChannelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysZones = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesZones = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZones = new TableInfo("zones", _columnsZones, _foreignKeysZones, _indicesZones);
        final TableInfo _existingZones = TableInfo.read(connection, "zones");
        if (!_infoZones.equals(_existingZones)) {
          return new RoomOpenDelegate.ValidationResult(false, "zones(com.selsatia.dmr.core.database.ZoneEntity).\n"
                  + " Expected:\n" + _infoZones + "\n"
                  + " Found:\n" + _existingZones);
        }
        // channels expects 37 columns, matching the capacity given. Each NOT NULL flag and default
        // value here has to match the CREATE TABLE text exactly for validation to pass.
        final Map<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(37);
        // id is the single primary key column, so its key position is 1 and every other column of
        // this table uses 0.
        _columnsChannels.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("zoneId", new TableInfo.Column("zoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("mode", new TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("rxFrequencyHz", new TableInfo.Column("rxFrequencyHz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("txFrequencyHz", new TableInfo.Column("txFrequencyHz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("receiveOnly", new TableInfo.Column("receiveOnly", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("bandwidth", new TableInfo.Column("bandwidth", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("power", new TableInfo.Column("power", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("colorCode", new TableInfo.Column("colorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("receiveTimeSlot", new TableInfo.Column("receiveTimeSlot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("transmitTimeSlot", new TableInfo.Column("transmitTimeSlot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("radioProfileId", new TableInfo.Column("radioProfileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("contactId", new TableInfo.Column("contactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("rxGroupListId", new TableInfo.Column("rxGroupListId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("callType", new TableInfo.Column("callType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is given as the SQL text "''", including the quotes, because it is compared
        // with the default that SQLite reports for the column. Writing "" instead would not match
        // the DEFAULT '' in the CREATE statement.
        _columnsChannels.put("talkerAlias", new TableInfo.Column("talkerAlias", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("emergencyProfileId", new TableInfo.Column("emergencyProfileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("analogRxToneType", new TableInfo.Column("analogRxToneType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("analogRxToneValue", new TableInfo.Column("analogRxToneValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("analogTxToneType", new TableInfo.Column("analogTxToneType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("analogTxToneValue", new TableInfo.Column("analogTxToneValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Numeric defaults are compared as text too: "5" must match the column's DEFAULT 5 on
        // disk.
        _columnsChannels.put("analogSquelch", new TableInfo.Column("analogSquelch", "INTEGER", true, 0, "5", TableInfo.CREATED_FROM_ENTITY));
        // "0" mirrors DEFAULT 0 on analogMonitorEnabled. Changing one side without the other makes
        // validation fail on existing databases.
        _columnsChannels.put("analogMonitorEnabled", new TableInfo.Column("analogMonitorEnabled", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("scanListId", new TableInfo.Column("scanListId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("privacyProfileId", new TableInfo.Column("privacyProfileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("admitCriteria", new TableInfo.Column("admitCriteria", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("busyChannelLockout", new TableInfo.Column("busyChannelLockout", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("timeoutSeconds", new TableInfo.Column("timeoutSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("timeoutPreAlertSeconds", new TableInfo.Column("timeoutPreAlertSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("channelMode", new TableInfo.Column("channelMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("gpsLoggingEnabled", new TableInfo.Column("gpsLoggingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("recordingEnabled", new TableInfo.Column("recordingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Capacity 1 because channels has exactly one foreign key, the link to zones.
        final Set<TableInfo.ForeignKey> _foreignKeysChannels = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments run referenced table, on-delete action, on-update action, local columns
        // and referenced columns. So "CASCADE" then "NO ACTION" corresponds to ON DELETE CASCADE
        // ON UPDATE NO ACTION, the reverse of their order in the SQL text.
        _foreignKeysChannels.add(new TableInfo.ForeignKey("zones", "CASCADE", "NO ACTION", Arrays.asList("zoneId"), Arrays.asList("id")));
        // Four indices are expected, and each name must match the on-disk name exactly, as well as
        // the columns, uniqueness and order.
        final Set<TableInfo.Index> _indicesChannels = new HashSet<TableInfo.Index>(4);
        _indicesChannels.add(new TableInfo.Index("index_channels_zoneId", false, Arrays.asList("zoneId"), Arrays.asList("ASC")));
        // The second argument, true, marks this index unique. The two "ASC" entries give the sort
        // order for zoneId and position in turn.
        _indicesChannels.add(new TableInfo.Index("index_channels_zoneId_position", true, Arrays.asList("zoneId", "position"), Arrays.asList("ASC", "ASC")));
        _indicesChannels.add(new TableInfo.Index("index_channels_contactId", false, Arrays.asList("contactId"), Arrays.asList("ASC")));
        _indicesChannels.add(new TableInfo.Index("index_channels_scanListId", false, Arrays.asList("scanListId"), Arrays.asList("ASC")));
        final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
        final TableInfo _existingChannels = TableInfo.read(connection, "channels");
        if (!_infoChannels.equals(_existingChannels)) {
          return new RoomOpenDelegate.ValidationResult(false, "channels(com.selsatia.dmr.core.database.ChannelEntity).\n"
                  + " Expected:\n" + _infoChannels + "\n"
                  + " Found:\n" + _existingChannels);
        }
        // contacts expects eleven columns. The last four carry defaults that must match the SQL
        // defaults.
        final Map<String, TableInfo.Column> _columnsContacts = new HashMap<String, TableInfo.Column>(11);
        _columnsContacts.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("dmrId", new TableInfo.Column("dmrId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("callType", new TableInfo.Column("callType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("alias", new TableInfo.Column("alias", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // "'LOCAL'" includes the SQL single quotes, mirroring DEFAULT 'LOCAL' on the source
        // column.
        _columnsContacts.put("source", new TableInfo.Column("source", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("allowedCallTypes", new TableInfo.Column("allowedCallTypes", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesContacts = new HashSet<TableInfo.Index>(1);
        // The unique index spans dmrId then callType, in that order. Swapping the column order
        // would be a different index and would fail the comparison.
        _indicesContacts.add(new TableInfo.Index("index_contacts_dmrId_callType", true, Arrays.asList("dmrId", "callType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoContacts = new TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        final TableInfo _existingContacts = TableInfo.read(connection, "contacts");
        if (!_infoContacts.equals(_existingContacts)) {
          return new RoomOpenDelegate.ValidationResult(false, "contacts(com.selsatia.dmr.core.database.ContactEntity).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        // talkgroups expects thirteen columns, all NOT NULL. Only memberPolicy has a default.
        final Map<String, TableInfo.Column> _columnsTalkgroups = new HashMap<String, TableInfo.Column>(13);
        _columnsTalkgroups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("talkgroupId", new TableInfo.Column("talkgroupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("priority", new TableInfo.Column("priority", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("emergencyPriority", new TableInfo.Column("emergencyPriority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("allowedTransports", new TableInfo.Column("allowedTransports", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default text "'LOCAL_CONFIGURATION'" must match the CREATE statement character for
        // character, quotes included.
        _columnsTalkgroups.put("memberPolicy", new TableInfo.Column("memberPolicy", "TEXT", true, 0, "'LOCAL_CONFIGURATION'", TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("privacyPolicy", new TableInfo.Column("privacyPolicy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("scanEnabled", new TableInfo.Column("scanEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("authorization", new TableInfo.Column("authorization", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTalkgroups.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysTalkgroups = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesTalkgroups = new HashSet<TableInfo.Index>(1);
        // A unique single-column index on talkgroupId.
        _indicesTalkgroups.add(new TableInfo.Index("index_talkgroups_talkgroupId", true, Arrays.asList("talkgroupId"), Arrays.asList("ASC")));
        final TableInfo _infoTalkgroups = new TableInfo("talkgroups", _columnsTalkgroups, _foreignKeysTalkgroups, _indicesTalkgroups);
        final TableInfo _existingTalkgroups = TableInfo.read(connection, "talkgroups");
        if (!_infoTalkgroups.equals(_existingTalkgroups)) {
          return new RoomOpenDelegate.ValidationResult(false, "talkgroups(com.selsatia.dmr.core.database.TalkgroupEntity).\n"
                  + " Expected:\n" + _infoTalkgroups + "\n"
                  + " Found:\n" + _existingTalkgroups);
        }
        // rx_group_lists expects three NOT NULL TEXT columns and no foreign keys or indices.
        final Map<String, TableInfo.Column> _columnsRxGroupLists = new HashMap<String, TableInfo.Column>(3);
        _columnsRxGroupLists.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxGroupLists.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxGroupLists.put("contactIds", new TableInfo.Column("contactIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRxGroupLists = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRxGroupLists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRxGroupLists = new TableInfo("rx_group_lists", _columnsRxGroupLists, _foreignKeysRxGroupLists, _indicesRxGroupLists);
        final TableInfo _existingRxGroupLists = TableInfo.read(connection, "rx_group_lists");
        if (!_infoRxGroupLists.equals(_existingRxGroupLists)) {
          return new RoomOpenDelegate.ValidationResult(false, "rx_group_lists(com.selsatia.dmr.core.database.RxGroupListEntity).\n"
                  + " Expected:\n" + _infoRxGroupLists + "\n"
                  + " Found:\n" + _existingRxGroupLists);
        }
        // scan_lists expects eight columns. Only the two priority channel ids may be null.
        final Map<String, TableInfo.Column> _columnsScanLists = new HashMap<String, TableInfo.Column>(8);
        _columnsScanLists.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("channelIds", new TableInfo.Column("channelIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("priorityOneChannelId", new TableInfo.Column("priorityOneChannelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("priorityTwoChannelId", new TableInfo.Column("priorityTwoChannelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("holdTimeMs", new TableInfo.Column("holdTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("resumeMode", new TableInfo.Column("resumeMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanLists.put("talkbackEnabled", new TableInfo.Column("talkbackEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysScanLists = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesScanLists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanLists = new TableInfo("scan_lists", _columnsScanLists, _foreignKeysScanLists, _indicesScanLists);
        final TableInfo _existingScanLists = TableInfo.read(connection, "scan_lists");
        if (!_infoScanLists.equals(_existingScanLists)) {
          return new RoomOpenDelegate.ValidationResult(false, "scan_lists(com.selsatia.dmr.core.database.ScanListEntity).\n"
                  + " Expected:\n" + _infoScanLists + "\n"
                  + " Found:\n" + _existingScanLists);
        }
        // privacy_profiles expects twelve columns. keyId, keySlot, encryptedKeyBlob and the
        // verification and rotation fields are nullable.
        final Map<String, TableInfo.Column> _columnsPrivacyProfiles = new HashMap<String, TableInfo.Column>(12);
        _columnsPrivacyProfiles.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("algorithm", new TableInfo.Column("algorithm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("keyId", new TableInfo.Column("keyId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("keySlot", new TableInfo.Column("keySlot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // A nullable BLOB column: a profile row may carry no stored key blob at all.
        _columnsPrivacyProfiles.put("encryptedKeyBlob", new TableInfo.Column("encryptedKeyBlob", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("interopStatus", new TableInfo.Column("interopStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("verifiedMotorolaModels", new TableInfo.Column("verifiedMotorolaModels", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("verifiedModuleFirmware", new TableInfo.Column("verifiedModuleFirmware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("verifiedAppVersion", new TableInfo.Column("verifiedAppVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("verifiedAt", new TableInfo.Column("verifiedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrivacyProfiles.put("rotationAt", new TableInfo.Column("rotationAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPrivacyProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPrivacyProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrivacyProfiles = new TableInfo("privacy_profiles", _columnsPrivacyProfiles, _foreignKeysPrivacyProfiles, _indicesPrivacyProfiles);
        final TableInfo _existingPrivacyProfiles = TableInfo.read(connection, "privacy_profiles");
        if (!_infoPrivacyProfiles.equals(_existingPrivacyProfiles)) {
          return new RoomOpenDelegate.ValidationResult(false, "privacy_profiles(com.selsatia.dmr.core.database.PrivacyProfileEntity).\n"
                  + " Expected:\n" + _infoPrivacyProfiles + "\n"
                  + " Found:\n" + _existingPrivacyProfiles);
        }
        // radio_event_log expects nineteen columns. Of these, only id, timestamp, eventType,
        // transport and privacyDetected are NOT NULL.
        final Map<String, TableInfo.Column> _columnsRadioEventLog = new HashMap<String, TableInfo.Column>(19);
        _columnsRadioEventLog.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("sourceId", new TableInfo.Column("sourceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("resolvedSourceName", new TableInfo.Column("resolvedSourceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("sourceWasSaved", new TableInfo.Column("sourceWasSaved", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The transport default literal here and the DEFAULT in the CREATE statement must stay
        // identical, quotes included, or existing files fail validation.
        _columnsRadioEventLog.put("transport", new TableInfo.Column("transport", "TEXT", true, 0, "'CJ1_RF'", TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("targetId", new TableInfo.Column("targetId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("callType", new TableInfo.Column("callType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("talkgroup", new TableInfo.Column("talkgroup", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("slot", new TableInfo.Column("slot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("colorCode", new TableInfo.Column("colorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("rssi", new TableInfo.Column("rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // ber is REAL and nullable here, and coverage_points and diagnostic_snapshots declare it
        // the same way.
        _columnsRadioEventLog.put("ber", new TableInfo.Column("ber", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("privacyDetected", new TableInfo.Column("privacyDetected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("relayRegion", new TableInfo.Column("relayRegion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRadioEventLog.put("hopCount", new TableInfo.Column("hopCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRadioEventLog = new HashSet<TableInfo.ForeignKey>(0);
        // Two non-unique indices are expected: one on timestamp and one on channelId.
        final Set<TableInfo.Index> _indicesRadioEventLog = new HashSet<TableInfo.Index>(2);
        _indicesRadioEventLog.add(new TableInfo.Index("index_radio_event_log_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        _indicesRadioEventLog.add(new TableInfo.Index("index_radio_event_log_channelId", false, Arrays.asList("channelId"), Arrays.asList("ASC")));
        final TableInfo _infoRadioEventLog = new TableInfo("radio_event_log", _columnsRadioEventLog, _foreignKeysRadioEventLog, _indicesRadioEventLog);
        final TableInfo _existingRadioEventLog = TableInfo.read(connection, "radio_event_log");
        if (!_infoRadioEventLog.equals(_existingRadioEventLog)) {
          return new RoomOpenDelegate.ValidationResult(false, "radio_event_log(com.selsatia.dmr.core.database.RadioEventEntity).\n"
                  + " Expected:\n" + _infoRadioEventLog + "\n"
                  + " Found:\n" + _existingRadioEventLog);
        }
        // coverage_points expects nine columns with no foreign key, even though channelId is NOT
        // NULL.
        final Map<String, TableInfo.Column> _columnsCoveragePoints = new HashMap<String, TableInfo.Column>(9);
        _columnsCoveragePoints.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("accuracyMeters", new TableInfo.Column("accuracyMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("rssi", new TableInfo.Column("rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("ber", new TableInfo.Column("ber", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoveragePoints.put("power", new TableInfo.Column("power", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCoveragePoints = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCoveragePoints = new HashSet<TableInfo.Index>(2);
        _indicesCoveragePoints.add(new TableInfo.Index("index_coverage_points_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        _indicesCoveragePoints.add(new TableInfo.Index("index_coverage_points_channelId", false, Arrays.asList("channelId"), Arrays.asList("ASC")));
        final TableInfo _infoCoveragePoints = new TableInfo("coverage_points", _columnsCoveragePoints, _foreignKeysCoveragePoints, _indicesCoveragePoints);
        final TableInfo _existingCoveragePoints = TableInfo.read(connection, "coverage_points");
        if (!_infoCoveragePoints.equals(_existingCoveragePoints)) {
          return new RoomOpenDelegate.ValidationResult(false, "coverage_points(com.selsatia.dmr.core.database.CoveragePointEntity).\n"
                  + " Expected:\n" + _infoCoveragePoints + "\n"
                  + " Found:\n" + _existingCoveragePoints);
        }
        // diagnostic_snapshots expects ten columns. Everything after moduleState is nullable.
        final Map<String, TableInfo.Column> _columnsDiagnosticSnapshots = new HashMap<String, TableInfo.Column>(10);
        _columnsDiagnosticSnapshots.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("moduleState", new TableInfo.Column("moduleState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("firmwareVersion", new TableInfo.Column("firmwareVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("temperature", new TableInfo.Column("temperature", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("battery", new TableInfo.Column("battery", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("rssi", new TableInfo.Column("rssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("ber", new TableInfo.Column("ber", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnosticSnapshots.put("lastErrorMessage", new TableInfo.Column("lastErrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDiagnosticSnapshots = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDiagnosticSnapshots = new HashSet<TableInfo.Index>(1);
        _indicesDiagnosticSnapshots.add(new TableInfo.Index("index_diagnostic_snapshots_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoDiagnosticSnapshots = new TableInfo("diagnostic_snapshots", _columnsDiagnosticSnapshots, _foreignKeysDiagnosticSnapshots, _indicesDiagnosticSnapshots);
        final TableInfo _existingDiagnosticSnapshots = TableInfo.read(connection, "diagnostic_snapshots");
        if (!_infoDiagnosticSnapshots.equals(_existingDiagnosticSnapshots)) {
          return new RoomOpenDelegate.ValidationResult(false, "diagnostic_snapshots(com.selsatia.dmr.core.database.DiagnosticSnapshotEntity).\n"
                  + " Expected:\n" + _infoDiagnosticSnapshots + "\n"
                  + " Found:\n" + _existingDiagnosticSnapshots);
        }
        // device_identities expects twelve NOT NULL columns, two of them BLOBs.
        final Map<String, TableInfo.Column> _columnsDeviceIdentities = new HashMap<String, TableInfo.Column>(12);
        _columnsDeviceIdentities.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("radioId", new TableInfo.Column("radioId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("alias", new TableInfo.Column("alias", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("publicKeySpki", new TableInfo.Column("publicKeySpki", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("signedCertificate", new TableInfo.Column("signedCertificate", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("certificateSha256", new TableInfo.Column("certificateSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("authorizedTalkgroupIds", new TableInfo.Column("authorizedTalkgroupIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("expiresAt", new TableInfo.Column("expiresAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("revoked", new TableInfo.Column("revoked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("revocationCheckedAt", new TableInfo.Column("revocationCheckedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentities.put("verificationEvidenceId", new TableInfo.Column("verificationEvidenceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDeviceIdentities = new HashSet<TableInfo.ForeignKey>(0);
        // Four indices are expected, and only the radioId index is unique.
        final Set<TableInfo.Index> _indicesDeviceIdentities = new HashSet<TableInfo.Index>(4);
        // true marks the radioId index unique, matching CREATE UNIQUE INDEX on device_identities.
        _indicesDeviceIdentities.add(new TableInfo.Index("index_device_identities_radioId", true, Arrays.asList("radioId"), Arrays.asList("ASC")));
        _indicesDeviceIdentities.add(new TableInfo.Index("index_device_identities_expiresAt", false, Arrays.asList("expiresAt"), Arrays.asList("ASC")));
        _indicesDeviceIdentities.add(new TableInfo.Index("index_device_identities_revoked", false, Arrays.asList("revoked"), Arrays.asList("ASC")));
        _indicesDeviceIdentities.add(new TableInfo.Index("index_device_identities_revocationCheckedAt", false, Arrays.asList("revocationCheckedAt"), Arrays.asList("ASC")));
        final TableInfo _infoDeviceIdentities = new TableInfo("device_identities", _columnsDeviceIdentities, _foreignKeysDeviceIdentities, _indicesDeviceIdentities);
        final TableInfo _existingDeviceIdentities = TableInfo.read(connection, "device_identities");
        if (!_infoDeviceIdentities.equals(_existingDeviceIdentities)) {
          return new RoomOpenDelegate.ValidationResult(false, "device_identities(com.selsatia.dmr.core.database.DeviceIdentityEntity).\n"
                  + " Expected:\n" + _infoDeviceIdentities + "\n"
                  + " Found:\n" + _existingDeviceIdentities);
        }
        // provisioning_grant_claims has grantId as its primary key column (position 1), not a
        // column called id.
        final Map<String, TableInfo.Column> _columnsProvisioningGrantClaims = new HashMap<String, TableInfo.Column>(2);
        _columnsProvisioningGrantClaims.put("grantId", new TableInfo.Column("grantId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGrantClaims.put("expiresAt", new TableInfo.Column("expiresAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysProvisioningGrantClaims = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesProvisioningGrantClaims = new HashSet<TableInfo.Index>(1);
        _indicesProvisioningGrantClaims.add(new TableInfo.Index("index_provisioning_grant_claims_expiresAt", false, Arrays.asList("expiresAt"), Arrays.asList("ASC")));
        final TableInfo _infoProvisioningGrantClaims = new TableInfo("provisioning_grant_claims", _columnsProvisioningGrantClaims, _foreignKeysProvisioningGrantClaims, _indicesProvisioningGrantClaims);
        final TableInfo _existingProvisioningGrantClaims = TableInfo.read(connection, "provisioning_grant_claims");
        if (!_infoProvisioningGrantClaims.equals(_existingProvisioningGrantClaims)) {
          return new RoomOpenDelegate.ValidationResult(false, "provisioning_grant_claims(com.selsatia.dmr.core.database.ProvisioningGrantClaimEntity).\n"
                  + " Expected:\n" + _infoProvisioningGrantClaims + "\n"
                  + " Found:\n" + _existingProvisioningGrantClaims);
        }
        // mesh_neighbors uses deviceId as its primary key column and expects fourteen columns.
        final Map<String, TableInfo.Column> _columnsMeshNeighbors = new HashMap<String, TableInfo.Column>(14);
        _columnsMeshNeighbors.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("radioId", new TableInfo.Column("radioId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("lastSeen", new TableInfo.Column("lastSeen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("linkType", new TableInfo.Column("linkType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("rttMs", new TableInfo.Column("rttMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("packetLossPercent", new TableInfo.Column("packetLossPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("jitterMs", new TableInfo.Column("jitterMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("batteryPercent", new TableInfo.Column("batteryPercent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("temperatureCelsius", new TableInfo.Column("temperatureCelsius", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("externalPower", new TableInfo.Column("externalPower", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("moving", new TableInfo.Column("moving", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("routeScore", new TableInfo.Column("routeScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("expiresAt", new TableInfo.Column("expiresAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshNeighbors.put("authenticationEvidenceId", new TableInfo.Column("authenticationEvidenceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMeshNeighbors = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMeshNeighbors = new HashSet<TableInfo.Index>(3);
        _indicesMeshNeighbors.add(new TableInfo.Index("index_mesh_neighbors_radioId", false, Arrays.asList("radioId"), Arrays.asList("ASC")));
        _indicesMeshNeighbors.add(new TableInfo.Index("index_mesh_neighbors_lastSeen", false, Arrays.asList("lastSeen"), Arrays.asList("ASC")));
        _indicesMeshNeighbors.add(new TableInfo.Index("index_mesh_neighbors_expiresAt", false, Arrays.asList("expiresAt"), Arrays.asList("ASC")));
        final TableInfo _infoMeshNeighbors = new TableInfo("mesh_neighbors", _columnsMeshNeighbors, _foreignKeysMeshNeighbors, _indicesMeshNeighbors);
        final TableInfo _existingMeshNeighbors = TableInfo.read(connection, "mesh_neighbors");
        if (!_infoMeshNeighbors.equals(_existingMeshNeighbors)) {
          return new RoomOpenDelegate.ValidationResult(false, "mesh_neighbors(com.selsatia.dmr.core.database.MeshNeighborEntity).\n"
                  + " Expected:\n" + _infoMeshNeighbors + "\n"
                  + " Found:\n" + _existingMeshNeighbors);
        }
        // mesh_routes uses routeId as its primary key and expects ten NOT NULL columns.
        final Map<String, TableInfo.Column> _columnsMeshRoutes = new HashMap<String, TableInfo.Column>(10);
        _columnsMeshRoutes.put("routeId", new TableInfo.Column("routeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("talkgroupId", new TableInfo.Column("talkgroupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("sourceNode", new TableInfo.Column("sourceNode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("destinationSet", new TableInfo.Column("destinationSet", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("hopCount", new TableInfo.Column("hopCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The column name is stored without backticks here; the quoting in the CREATE statement is
        // only SQL syntax and is not part of the name.
        _columnsMeshRoutes.put("primary", new TableInfo.Column("primary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("qualityScore", new TableInfo.Column("qualityScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("routeEpoch", new TableInfo.Column("routeEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("expiresAt", new TableInfo.Column("expiresAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshRoutes.put("authenticationEvidenceId", new TableInfo.Column("authenticationEvidenceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMeshRoutes = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMeshRoutes = new HashSet<TableInfo.Index>(2);
        _indicesMeshRoutes.add(new TableInfo.Index("index_mesh_routes_talkgroupId", false, Arrays.asList("talkgroupId"), Arrays.asList("ASC")));
        _indicesMeshRoutes.add(new TableInfo.Index("index_mesh_routes_expiresAt", false, Arrays.asList("expiresAt"), Arrays.asList("ASC")));
        final TableInfo _infoMeshRoutes = new TableInfo("mesh_routes", _columnsMeshRoutes, _foreignKeysMeshRoutes, _indicesMeshRoutes);
        final TableInfo _existingMeshRoutes = TableInfo.read(connection, "mesh_routes");
        if (!_infoMeshRoutes.equals(_existingMeshRoutes)) {
          return new RoomOpenDelegate.ValidationResult(false, "mesh_routes(com.selsatia.dmr.core.database.MeshRouteEntity).\n"
                  + " Expected:\n" + _infoMeshRoutes + "\n"
                  + " Found:\n" + _existingMeshRoutes);
        }
        // direct_peer_outgoing expects eight NOT NULL columns keyed by messageId, with the payload
        // held as a BLOB.
        final Map<String, TableInfo.Column> _columnsDirectPeerOutgoing = new HashMap<String, TableInfo.Column>(8);
        _columnsDirectPeerOutgoing.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("sourcePeerId", new TableInfo.Column("sourcePeerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("destinationPeerId", new TableInfo.Column("destinationPeerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("priority", new TableInfo.Column("priority", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("expiresAtMs", new TableInfo.Column("expiresAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerOutgoing.put("payload", new TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDirectPeerOutgoing = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDirectPeerOutgoing = new HashSet<TableInfo.Index>(2);
        _indicesDirectPeerOutgoing.add(new TableInfo.Index("index_direct_peer_outgoing_destinationPeerId", false, Arrays.asList("destinationPeerId"), Arrays.asList("ASC")));
        _indicesDirectPeerOutgoing.add(new TableInfo.Index("index_direct_peer_outgoing_expiresAtMs", false, Arrays.asList("expiresAtMs"), Arrays.asList("ASC")));
        final TableInfo _infoDirectPeerOutgoing = new TableInfo("direct_peer_outgoing", _columnsDirectPeerOutgoing, _foreignKeysDirectPeerOutgoing, _indicesDirectPeerOutgoing);
        final TableInfo _existingDirectPeerOutgoing = TableInfo.read(connection, "direct_peer_outgoing");
        if (!_infoDirectPeerOutgoing.equals(_existingDirectPeerOutgoing)) {
          return new RoomOpenDelegate.ValidationResult(false, "direct_peer_outgoing(com.selsatia.dmr.core.database.DirectPeerOutgoingEntity).\n"
                  + " Expected:\n" + _infoDirectPeerOutgoing + "\n"
                  + " Found:\n" + _existingDirectPeerOutgoing);
        }
        // direct_peer_inbound_claims expects only messageId and expiresAtMs.
        final Map<String, TableInfo.Column> _columnsDirectPeerInboundClaims = new HashMap<String, TableInfo.Column>(2);
        _columnsDirectPeerInboundClaims.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDirectPeerInboundClaims.put("expiresAtMs", new TableInfo.Column("expiresAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDirectPeerInboundClaims = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDirectPeerInboundClaims = new HashSet<TableInfo.Index>(1);
        _indicesDirectPeerInboundClaims.add(new TableInfo.Index("index_direct_peer_inbound_claims_expiresAtMs", false, Arrays.asList("expiresAtMs"), Arrays.asList("ASC")));
        final TableInfo _infoDirectPeerInboundClaims = new TableInfo("direct_peer_inbound_claims", _columnsDirectPeerInboundClaims, _foreignKeysDirectPeerInboundClaims, _indicesDirectPeerInboundClaims);
        final TableInfo _existingDirectPeerInboundClaims = TableInfo.read(connection, "direct_peer_inbound_claims");
        if (!_infoDirectPeerInboundClaims.equals(_existingDirectPeerInboundClaims)) {
          return new RoomOpenDelegate.ValidationResult(false, "direct_peer_inbound_claims(com.selsatia.dmr.core.database.DirectPeerInboundClaimEntity).\n"
                  + " Expected:\n" + _infoDirectPeerInboundClaims + "\n"
                  + " Found:\n" + _existingDirectPeerInboundClaims);
        }
        // signed_configuration_nonces uses nonce as its primary key column.
        final Map<String, TableInfo.Column> _columnsSignedConfigurationNonces = new HashMap<String, TableInfo.Column>(4);
        _columnsSignedConfigurationNonces.put("nonce", new TableInfo.Column("nonce", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSignedConfigurationNonces.put("envelopeId", new TableInfo.Column("envelopeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSignedConfigurationNonces.put("signedMessageSha256", new TableInfo.Column("signedMessageSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSignedConfigurationNonces.put("expiresAtMs", new TableInfo.Column("expiresAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSignedConfigurationNonces = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSignedConfigurationNonces = new HashSet<TableInfo.Index>(1);
        _indicesSignedConfigurationNonces.add(new TableInfo.Index("index_signed_configuration_nonces_expiresAtMs", false, Arrays.asList("expiresAtMs"), Arrays.asList("ASC")));
        final TableInfo _infoSignedConfigurationNonces = new TableInfo("signed_configuration_nonces", _columnsSignedConfigurationNonces, _foreignKeysSignedConfigurationNonces, _indicesSignedConfigurationNonces);
        final TableInfo _existingSignedConfigurationNonces = TableInfo.read(connection, "signed_configuration_nonces");
        if (!_infoSignedConfigurationNonces.equals(_existingSignedConfigurationNonces)) {
          return new RoomOpenDelegate.ValidationResult(false, "signed_configuration_nonces(com.selsatia.dmr.core.database.SignedConfigurationNonceEntity).\n"
                  + " Expected:\n" + _infoSignedConfigurationNonces + "\n"
                  + " Found:\n" + _existingSignedConfigurationNonces);
        }
        // pending_signed_configuration_receipts expects six columns. appliedConfigVersion is the
        // only nullable one.
        final Map<String, TableInfo.Column> _columnsPendingSignedConfigurationReceipts = new HashMap<String, TableInfo.Column>(6);
        _columnsPendingSignedConfigurationReceipts.put("envelopeId", new TableInfo.Column("envelopeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSignedConfigurationReceipts.put("organizationId", new TableInfo.Column("organizationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSignedConfigurationReceipts.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSignedConfigurationReceipts.put("outcome", new TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSignedConfigurationReceipts.put("appliedConfigVersion", new TableInfo.Column("appliedConfigVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSignedConfigurationReceipts.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPendingSignedConfigurationReceipts = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPendingSignedConfigurationReceipts = new HashSet<TableInfo.Index>(1);
        // The single composite index lists its three columns and three sort orders pairwise, all
        // ascending.
        _indicesPendingSignedConfigurationReceipts.add(new TableInfo.Index("index_pending_signed_configuration_receipts_organizationId_deviceId_createdAtMs", false, Arrays.asList("organizationId", "deviceId", "createdAtMs"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoPendingSignedConfigurationReceipts = new TableInfo("pending_signed_configuration_receipts", _columnsPendingSignedConfigurationReceipts, _foreignKeysPendingSignedConfigurationReceipts, _indicesPendingSignedConfigurationReceipts);
        final TableInfo _existingPendingSignedConfigurationReceipts = TableInfo.read(connection, "pending_signed_configuration_receipts");
        if (!_infoPendingSignedConfigurationReceipts.equals(_existingPendingSignedConfigurationReceipts)) {
          return new RoomOpenDelegate.ValidationResult(false, "pending_signed_configuration_receipts(com.selsatia.dmr.core.database.PendingSignedConfigurationReceiptEntity).\n"
                  + " Expected:\n" + _infoPendingSignedConfigurationReceipts + "\n"
                  + " Found:\n" + _existingPendingSignedConfigurationReceipts);
        }
        // Reached only when all nineteen tables matched; a valid result needs no message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  /**
   * Sets up the change tracker that watches the nineteen named tables. Observers and reactive
   * queries on these names are told when a write touches them.
   */
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no table here has an FTS shadow table to map back to its content table.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because the schema declares no views, so no view has to be expanded into its base
    // tables.
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The table names must match the CREATE statements exactly. A table left out of this list
    // would never signal its changes to observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "radio_profiles","zones","channels","contacts","talkgroups","rx_group_lists","scan_lists","privacy_profiles","radio_event_log","coverage_points","diagnostic_snapshots","device_identities","provisioning_grant_claims","mesh_neighbors","mesh_routes","direct_peer_outgoing","direct_peer_inbound_claims","signed_configuration_nonces","pending_signed_configuration_receipts");
  }

  /**
   * Deletes all rows from every listed table while keeping the schema itself.
   */
  @Override
  public void clearAllTables() {
    // The true flag tells Room the schema has foreign keys (channels.zoneId to zones.id), so the
    // clear is done with foreign key checks deferred rather than failing on the order of deletes.
    // The table list mirrors the tracker's list.
    super.performClear(true, "radio_profiles","zones","channels","contacts","talkgroups","rx_group_lists","scan_lists","privacy_profiles","radio_event_log","coverage_points","diagnostic_snapshots","device_identities","provisioning_grant_claims","mesh_neighbors","mesh_routes","direct_peer_outgoing","direct_peer_inbound_claims","signed_configuration_nonces","pending_signed_configuration_receipts");
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs. Room checks
   * this against the converters it was given, so a missing one surfaces when the database is
   * built.
   */
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Every DAO is registered here, and each entry's value comes from the static
    // getRequiredConverters of that DAO's implementation class.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RadioProfileDao.class, RadioProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ZoneDao.class, ZoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChannelDao.class, ChannelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TalkgroupDao.class, TalkgroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RxGroupListDao.class, RxGroupListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScanListDao.class, ScanListDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PrivacyProfileDao.class, PrivacyProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RadioEventDao.class, RadioEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CoverageDao.class, CoverageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DiagnosticDao.class, DiagnosticDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceIdentityDao.class, DeviceIdentityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProvisioningGrantClaimDao.class, ProvisioningGrantClaimDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MeshNeighborDao.class, MeshNeighborDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MeshRouteDao.class, MeshRouteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DirectPeerQueueDao.class, DirectPeerQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SignedConfigurationNonceDao.class, SignedConfigurationNonceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SignedConfigurationReceiptDao.class, SignedConfigurationReceiptDao_Impl.getRequiredConverters());
    // Registered the same way as the other DAOs, through its implementation's static converter
    // list.
    _typeConvertersMap.put(CodeplugTransactionDao.class, CodeplugTransactionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Returns a new, empty set: this database declares no auto-migration spec classes.
   */
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Returns a new, empty list, so no auto-migration runs from this class whatever specs are passed
   * in.
   */
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Double-checked lazy creation. A non-null volatile read returns at once with no lock. Otherwise
   * the thread takes this object's monitor and checks again, so that two threads racing on the
   * first call still create only one RadioProfileDao_Impl and both return it.
   */
  @Override
  public RadioProfileDao radioProfileDao() {
    // Fast path: once the field is set, later calls skip synchronization entirely.
    if (_radioProfileDao != null) {
      return _radioProfileDao;
    } else {
      // Locks on the database instance. All DAO accessors share this one monitor, so first-time
      // creation of different DAOs is serialized.
      synchronized(this) {
        // The second null check catches the case where another thread created the DAO while this
        // one waited for the lock.
        if(_radioProfileDao == null) {
          _radioProfileDao = new RadioProfileDao_Impl(this);
        }
        // Returns from inside the lock, so the caller gets the instance seen after the recheck.
        return _radioProfileDao;
      }
    }
  }

  /**
   * Same lazy once-only pattern as radioProfileDao, building ZoneDao_Impl over this database.
   */
  @Override
  public ZoneDao zoneDao() {
    if (_zoneDao != null) {
      return _zoneDao;
    } else {
      synchronized(this) {
        if(_zoneDao == null) {
          _zoneDao = new ZoneDao_Impl(this);
        }
        return _zoneDao;
      }
    }
  }

  /**
   * Same pattern, building ChannelDao_Impl; channel rows depend on zone rows through the foreign
   * key.
   */
  @Override
  public ChannelDao channelDao() {
    if (_channelDao != null) {
      return _channelDao;
    } else {
      synchronized(this) {
        if(_channelDao == null) {
          _channelDao = new ChannelDao_Impl(this);
        }
        return _channelDao;
      }
    }
  }

  /**
   * Same pattern, building ContactDao_Impl on the first call and reusing it afterwards.
   */
  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  /**
   * Same pattern, building TalkgroupDao_Impl on the first call.
   */
  @Override
  public TalkgroupDao talkgroupDao() {
    if (_talkgroupDao != null) {
      return _talkgroupDao;
    } else {
      synchronized(this) {
        if(_talkgroupDao == null) {
          _talkgroupDao = new TalkgroupDao_Impl(this);
        }
        return _talkgroupDao;
      }
    }
  }

  /**
   * Same pattern, building RxGroupListDao_Impl on the first call.
   */
  @Override
  public RxGroupListDao rxGroupListDao() {
    if (_rxGroupListDao != null) {
      return _rxGroupListDao;
    } else {
      synchronized(this) {
        if(_rxGroupListDao == null) {
          _rxGroupListDao = new RxGroupListDao_Impl(this);
        }
        return _rxGroupListDao;
      }
    }
  }

  /**
   * Same pattern, building ScanListDao_Impl on the first call.
   */
  @Override
  public ScanListDao scanListDao() {
    if (_scanListDao != null) {
      return _scanListDao;
    } else {
      synchronized(this) {
        if(_scanListDao == null) {
          _scanListDao = new ScanListDao_Impl(this);
        }
        return _scanListDao;
      }
    }
  }

  /**
   * Same pattern, building PrivacyProfileDao_Impl on the first call.
   */
  @Override
  public PrivacyProfileDao privacyProfileDao() {
    if (_privacyProfileDao != null) {
      return _privacyProfileDao;
    } else {
      synchronized(this) {
        if(_privacyProfileDao == null) {
          _privacyProfileDao = new PrivacyProfileDao_Impl(this);
        }
        return _privacyProfileDao;
      }
    }
  }

  /**
   * Same pattern, building RadioEventDao_Impl on the first call.
   */
  @Override
  public RadioEventDao radioEventDao() {
    if (_radioEventDao != null) {
      return _radioEventDao;
    } else {
      synchronized(this) {
        if(_radioEventDao == null) {
          _radioEventDao = new RadioEventDao_Impl(this);
        }
        return _radioEventDao;
      }
    }
  }

  /**
   * Same pattern, building CoverageDao_Impl on the first call.
   */
  @Override
  public CoverageDao coverageDao() {
    if (_coverageDao != null) {
      return _coverageDao;
    } else {
      synchronized(this) {
        if(_coverageDao == null) {
          _coverageDao = new CoverageDao_Impl(this);
        }
        return _coverageDao;
      }
    }
  }

  /**
   * Same pattern, building DiagnosticDao_Impl on the first call.
   */
  @Override
  public DiagnosticDao diagnosticDao() {
    if (_diagnosticDao != null) {
      return _diagnosticDao;
    } else {
      synchronized(this) {
        if(_diagnosticDao == null) {
          _diagnosticDao = new DiagnosticDao_Impl(this);
        }
        return _diagnosticDao;
      }
    }
  }

  /**
   * Same pattern, building DeviceIdentityDao_Impl on the first call.
   */
  @Override
  public DeviceIdentityDao deviceIdentityDao() {
    if (_deviceIdentityDao != null) {
      return _deviceIdentityDao;
    } else {
      synchronized(this) {
        if(_deviceIdentityDao == null) {
          _deviceIdentityDao = new DeviceIdentityDao_Impl(this);
        }
        return _deviceIdentityDao;
      }
    }
  }

  /**
   * Same pattern, building ProvisioningGrantClaimDao_Impl on the first call.
   */
  @Override
  public ProvisioningGrantClaimDao provisioningGrantClaimDao() {
    if (_provisioningGrantClaimDao != null) {
      return _provisioningGrantClaimDao;
    } else {
      synchronized(this) {
        if(_provisioningGrantClaimDao == null) {
          _provisioningGrantClaimDao = new ProvisioningGrantClaimDao_Impl(this);
        }
        return _provisioningGrantClaimDao;
      }
    }
  }

  /**
   * Same pattern, building MeshNeighborDao_Impl on the first call.
   */
  @Override
  public MeshNeighborDao meshNeighborDao() {
    if (_meshNeighborDao != null) {
      return _meshNeighborDao;
    } else {
      synchronized(this) {
        if(_meshNeighborDao == null) {
          _meshNeighborDao = new MeshNeighborDao_Impl(this);
        }
        return _meshNeighborDao;
      }
    }
  }

  /**
   * Same pattern, building MeshRouteDao_Impl on the first call.
   */
  @Override
  public MeshRouteDao meshRouteDao() {
    if (_meshRouteDao != null) {
      return _meshRouteDao;
    } else {
      synchronized(this) {
        if(_meshRouteDao == null) {
          _meshRouteDao = new MeshRouteDao_Impl(this);
        }
        return _meshRouteDao;
      }
    }
  }

  /**
   * Same pattern, building DirectPeerQueueDao_Impl on the first call.
   */
  @Override
  public DirectPeerQueueDao directPeerQueueDao() {
    if (_directPeerQueueDao != null) {
      return _directPeerQueueDao;
    } else {
      synchronized(this) {
        if(_directPeerQueueDao == null) {
          _directPeerQueueDao = new DirectPeerQueueDao_Impl(this);
        }
        return _directPeerQueueDao;
      }
    }
  }

  /**
   * Same pattern, building SignedConfigurationNonceDao_Impl on the first call.
   */
  @Override
  public SignedConfigurationNonceDao signedConfigurationNonceDao() {
    if (_signedConfigurationNonceDao != null) {
      return _signedConfigurationNonceDao;
    } else {
      synchronized(this) {
        if(_signedConfigurationNonceDao == null) {
          _signedConfigurationNonceDao = new SignedConfigurationNonceDao_Impl(this);
        }
        return _signedConfigurationNonceDao;
      }
    }
  }

  /**
   * Same pattern, building SignedConfigurationReceiptDao_Impl on the first call.
   */
  @Override
  public SignedConfigurationReceiptDao signedConfigurationReceiptDao() {
    if (_signedConfigurationReceiptDao != null) {
      return _signedConfigurationReceiptDao;
    } else {
      synchronized(this) {
        if(_signedConfigurationReceiptDao == null) {
          _signedConfigurationReceiptDao = new SignedConfigurationReceiptDao_Impl(this);
        }
        return _signedConfigurationReceiptDao;
      }
    }
  }

  /**
   * Same pattern, building CodeplugTransactionDao_Impl on the first call and caching it in its
   * volatile field.
   */
  @Override
  public CodeplugTransactionDao codeplugTransactionDao() {
    if (_codeplugTransactionDao != null) {
      return _codeplugTransactionDao;
    } else {
      synchronized(this) {
        if(_codeplugTransactionDao == null) {
          _codeplugTransactionDao = new CodeplugTransactionDao_Impl(this);
        }
        return _codeplugTransactionDao;
      }
    }
  }
}
