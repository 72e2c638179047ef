/*
 * Room schema migrations: each object moves the SQLite database up by exactly one version with raw
 * SQL in its migrate method, and Room runs them one after another to bring an older file up to the
 * current version. Small changes use ALTER TABLE ADD COLUMN, where the DEFAULT clause is what
 * fills existing rows. When a table's columns must change in ways ADD COLUMN cannot express, the
 * migration creates a new table, copies the rows, drops the old table and renames the new one.
 * Each migration assumes the tables left by the ones before it, and the final columns and indices
 * must match what Room expects from the entities, or opening the database fails validation.
 */
package com.selsatia.dmr.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Migration 1 → 2: additive column
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Nullable with a NULL default, so rows logged before version 2 have no call type.
        db.execSQL("ALTER TABLE radio_event_log ADD COLUMN callType TEXT DEFAULT NULL")
    }
}

// Migration 2 → 3: rich contact schema
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite only allows adding a NOT NULL column if it has a non-null DEFAULT, so every
        // existing contact starts with empty alias, notes and allowedCallTypes, and a source of
        // 'LOCAL'.
        db.execSQL("ALTER TABLE contacts ADD COLUMN alias TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE contacts ADD COLUMN notes TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE contacts ADD COLUMN source TEXT NOT NULL DEFAULT 'LOCAL'")
        db.execSQL("ALTER TABLE contacts ADD COLUMN allowedCallTypes TEXT NOT NULL DEFAULT ''")
        // Must run after the ADD COLUMN above. It copies each contact's existing callType into the
        // new column, e.g. a row whose callType is 'X' ends up with allowedCallTypes 'X'.
        db.execSQL("UPDATE contacts SET allowedCallTypes = callType")
    }
}

// Migration 3 → 4: audit log source resolution and transport fields
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE radio_event_log ADD COLUMN resolvedSourceName TEXT DEFAULT NULL")
        db.execSQL("ALTER TABLE radio_event_log ADD COLUMN sourceWasSaved INTEGER DEFAULT NULL")
        // Events logged before version 4 are all labelled 'CJ1_RF'; the rebuilt table in the 5 → 6
        // migration keeps the same default.
        db.execSQL("ALTER TABLE radio_event_log ADD COLUMN transport TEXT NOT NULL DEFAULT 'CJ1_RF'")
    }
}

// Migration 4 → 5: talkgroups table
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Backticks quote the identifiers. The text id is the primary key, and talkgroupId is a
        // separate numeric identifier.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `talkgroups` (" +
            "`id` TEXT NOT NULL, " +
            "`talkgroupId` INTEGER NOT NULL, " +
            "`name` TEXT NOT NULL, " +
            "`description` TEXT NOT NULL, " +
            "`priority` TEXT NOT NULL, " +
            "`emergencyPriority` INTEGER NOT NULL, " +
            "`allowedTransports` TEXT NOT NULL, " +
            "`privacyPolicy` TEXT NOT NULL, " +
            "`scanEnabled` INTEGER NOT NULL, " +
            "`authorization` TEXT NOT NULL, " +
            "`createdAt` TEXT NOT NULL, " +
            "`updatedAt` TEXT NOT NULL, " +
            "PRIMARY KEY(`id`))",
        )
        // The unique index stops two rows from sharing a talkgroupId, so inserting a duplicate
        // fails with a constraint error. The name follows Room's index_<table>_<column> pattern so
        // that schema validation finds it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_talkgroups_talkgroupId` ON `talkgroups` (`talkgroupId`)")
    }
}

// Migration 5 → 6: rebuild radio_event_log and index it by timestamp and channel
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite's ALTER TABLE cannot change the nullability or defaults of existing columns, so
        // the log is rebuilt under a temporary name with the wanted definitions.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `radio_event_log_v6` (" +
            "`id` TEXT NOT NULL, " +
            "`timestamp` TEXT NOT NULL, " +
            "`channelId` TEXT, " +
            "`eventType` TEXT NOT NULL, " +
            "`sourceId` INTEGER, " +
            "`resolvedSourceName` TEXT, " +
            "`sourceWasSaved` INTEGER, " +
            "`transport` TEXT NOT NULL DEFAULT 'CJ1_RF', " +
            "`targetId` INTEGER, " +
            "`callType` TEXT, " +
            "`talkgroup` INTEGER, " +
            "`slot` INTEGER, " +
            "`colorCode` INTEGER, " +
            "`rssi` INTEGER, " +
            "`ber` REAL, " +
            "`durationMs` INTEGER, " +
            "`privacyDetected` INTEGER NOT NULL, " +
            "PRIMARY KEY(`id`))",
        )
        // Naming the columns on both sides means the copy does not depend on column order in
        // either table. Every listed column must already exist in the version-5 table.
        db.execSQL(
            "INSERT INTO `radio_event_log_v6` " +
            "(`id`, `timestamp`, `channelId`, `eventType`, `sourceId`, `resolvedSourceName`, `sourceWasSaved`, " +
            "`transport`, `targetId`, `callType`, `talkgroup`, `slot`, `colorCode`, `rssi`, `ber`, `durationMs`, `privacyDetected`) " +
            "SELECT `id`, `timestamp`, `channelId`, `eventType`, `sourceId`, `resolvedSourceName`, `sourceWasSaved`, " +
            "`transport`, `targetId`, `callType`, `talkgroup`, `slot`, `colorCode`, `rssi`, `ber`, `durationMs`, `privacyDetected` " +
            "FROM `radio_event_log`",
        )
        // The drop must come after the copy, or the rows are lost. The rename must come after the
        // drop, or the name would collide.
        db.execSQL("DROP TABLE `radio_event_log`")
        db.execSQL("ALTER TABLE `radio_event_log_v6` RENAME TO `radio_event_log`")
        // Dropping the old table also removed its indices, so they are created here against the
        // final table name.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_radio_event_log_timestamp` ON `radio_event_log` (`timestamp`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_radio_event_log_channelId` ON `radio_event_log` (`channelId`)")
    }
}

// Migration 6 → 7: talkgroup member policy, relay metadata on the event log, and privacy profile rotation
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Talkgroups that already exist get the 'LOCAL_CONFIGURATION' member policy. The relay
        // columns below stay NULL for events logged earlier.
        db.execSQL("ALTER TABLE talkgroups ADD COLUMN memberPolicy TEXT NOT NULL DEFAULT 'LOCAL_CONFIGURATION'")
        db.execSQL("ALTER TABLE radio_event_log ADD COLUMN relayRegion TEXT DEFAULT NULL")
        db.execSQL("ALTER TABLE radio_event_log ADD COLUMN hopCount INTEGER DEFAULT NULL")
        // Requires a privacy_profiles table to already exist at version 6.
        db.execSQL("ALTER TABLE privacy_profiles ADD COLUMN rotationAt TEXT DEFAULT NULL")
    }
}

// Migration 7 → 8: mesh identity, topology, and route caches
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Public keys and certificates are stored as raw BLOBs, and the certificate's SHA-256 is
        // kept as text.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `device_identities` (" +
            "`id` TEXT NOT NULL, " +
            "`radioId` INTEGER NOT NULL, " +
            "`alias` TEXT NOT NULL, " +
            "`publicKeySpki` BLOB NOT NULL, " +
            "`signedCertificate` BLOB NOT NULL, " +
            "`certificateSha256` TEXT NOT NULL, " +
            "`role` TEXT NOT NULL, " +
            "`authorizedTalkgroupIds` TEXT NOT NULL, " +
            "`expiresAt` TEXT NOT NULL, " +
            "`revoked` INTEGER NOT NULL, " +
            "`revocationCheckedAt` TEXT NOT NULL, " +
            "`verificationEvidenceId` TEXT NOT NULL, " +
            "PRIMARY KEY(`id`))",
        )
        // Unique on radioId, so at most one identity row can exist for each radio id. The
        // expiresAt index is not unique.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_device_identities_radioId` ON `device_identities` (`radioId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_identities_expiresAt` ON `device_identities` (`expiresAt`)")

        // Neighbors are keyed by deviceId. The radioId index below is not unique, so several
        // neighbor rows may carry the same radio id.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `mesh_neighbors` (" +
            "`deviceId` TEXT NOT NULL, " +
            "`radioId` INTEGER NOT NULL, " +
            "`lastSeen` TEXT NOT NULL, " +
            "`linkType` TEXT NOT NULL, " +
            "`rttMs` INTEGER NOT NULL, " +
            "`packetLossPercent` REAL NOT NULL, " +
            "`jitterMs` INTEGER NOT NULL, " +
            "`batteryPercent` INTEGER, " +
            "`temperatureCelsius` REAL, " +
            "`externalPower` INTEGER NOT NULL, " +
            "`moving` INTEGER NOT NULL, " +
            "`routeScore` REAL NOT NULL, " +
            "`expiresAt` TEXT NOT NULL, " +
            "`authenticationEvidenceId` TEXT NOT NULL, " +
            "PRIMARY KEY(`deviceId`))",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_neighbors_radioId` ON `mesh_neighbors` (`radioId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_neighbors_lastSeen` ON `mesh_neighbors` (`lastSeen`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_neighbors_expiresAt` ON `mesh_neighbors` (`expiresAt`)")

        // PRIMARY is an SQL keyword, so the `primary` column works only because of the backtick
        // quoting used here and in any query that names it.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `mesh_routes` (" +
            "`routeId` TEXT NOT NULL, " +
            "`talkgroupId` INTEGER NOT NULL, " +
            "`sourceNode` TEXT NOT NULL, " +
            "`destinationSet` TEXT NOT NULL, " +
            "`hopCount` INTEGER NOT NULL, " +
            "`primary` INTEGER NOT NULL, " +
            "`qualityScore` REAL NOT NULL, " +
            "`routeEpoch` INTEGER NOT NULL, " +
            "`expiresAt` TEXT NOT NULL, " +
            "`authenticationEvidenceId` TEXT NOT NULL, " +
            "PRIMARY KEY(`routeId`))",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_routes_talkgroupId` ON `mesh_routes` (`talkgroupId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_routes_expiresAt` ON `mesh_routes` (`expiresAt`)")
    }
}

// Migration 8 → 9: provisioning grant claim ledger and revocation indices
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Because grantId is the primary key, inserting the same grant id a second time violates
        // the constraint. expiresAt is indexed below.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `provisioning_grant_claims` (" +
                "`grantId` TEXT NOT NULL, " +
                "`expiresAt` TEXT NOT NULL, " +
                "PRIMARY KEY(`grantId`))",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_provisioning_grant_claims_expiresAt` ON `provisioning_grant_claims` (`expiresAt`)")
        // These indices sit on device_identities, which the 7 → 8 migration created, so this step
        // depends on that one having run.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_identities_revoked` ON `device_identities` (`revoked`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_identities_revocationCheckedAt` ON `device_identities` (`revocationCheckedAt`)")
    }
}

// Migration 9 → 10: channel radio profile, talker alias, and emergency profile columns
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // radioProfileId and emergencyProfileId stay NULL for existing channels, and talkerAlias
        // becomes an empty string.
        db.execSQL("ALTER TABLE channels ADD COLUMN radioProfileId TEXT DEFAULT NULL")
        db.execSQL("ALTER TABLE channels ADD COLUMN talkerAlias TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE channels ADD COLUMN emergencyProfileId TEXT DEFAULT NULL")
    }
}

// Migration 10 → 11: direct peer message queue, inbound claims, signed configuration nonces and pending receipts
val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Unlike the earlier tables, times here are INTEGER milliseconds rather than TEXT.
        // Outgoing messages are keyed by messageId and indexed by destination and expiry.
        db.execSQL("CREATE TABLE IF NOT EXISTS `direct_peer_outgoing` (`messageId` TEXT NOT NULL, `sourcePeerId` TEXT NOT NULL, `destinationPeerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `priority` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `expiresAtMs` INTEGER NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`messageId`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_direct_peer_outgoing_destinationPeerId` ON `direct_peer_outgoing` (`destinationPeerId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_direct_peer_outgoing_expiresAtMs` ON `direct_peer_outgoing` (`expiresAtMs`)")
        // messageId is the primary key, so each inbound message id can be recorded only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS `direct_peer_inbound_claims` (`messageId` TEXT NOT NULL, `expiresAtMs` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_direct_peer_inbound_claims_expiresAtMs` ON `direct_peer_inbound_claims` (`expiresAtMs`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `signed_configuration_nonces` (`nonce` TEXT NOT NULL, `expiresAtMs` INTEGER NOT NULL, PRIMARY KEY(`nonce`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_signed_configuration_nonces_expiresAtMs` ON `signed_configuration_nonces` (`expiresAtMs`)")
        // appliedConfigVersion is the only nullable column, and receipts are keyed by envelopeId.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_signed_configuration_receipts` (`envelopeId` TEXT NOT NULL, `organizationId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `outcome` TEXT NOT NULL, `appliedConfigVersion` TEXT, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`envelopeId`))")
        // In this composite index the column order matters: SQLite can use it for filters on
        // organizationId, or on organizationId plus deviceId, with rows in createdAtMs order, but
        // not for filters on deviceId alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_signed_configuration_receipts_organizationId_deviceId_createdAtMs` ON `pending_signed_configuration_receipts` (`organizationId`, `deviceId`, `createdAtMs`)")
    }
}


// Migration 11 → 12: rebuild signed configuration nonces with envelope id and signed message hash columns
val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The two new columns are NOT NULL without a DEFAULT, which ADD COLUMN cannot create, so
        // the table is rebuilt with the same create, copy, drop and rename sequence.
        db.execSQL("CREATE TABLE IF NOT EXISTS `signed_configuration_nonces_v12` (`nonce` TEXT NOT NULL, `envelopeId` TEXT NOT NULL, `signedMessageSha256` TEXT NOT NULL, `expiresAtMs` INTEGER NOT NULL, PRIMARY KEY(`nonce`))")
        // The old table has no envelope or hash data, so every copied nonce gets empty strings for
        // both new columns and keeps its nonce and expiry.
        db.execSQL("INSERT INTO `signed_configuration_nonces_v12` (`nonce`, `envelopeId`, `signedMessageSha256`, `expiresAtMs`) SELECT `nonce`, '', '', `expiresAtMs` FROM `signed_configuration_nonces`")
        db.execSQL("DROP TABLE `signed_configuration_nonces`")
        db.execSQL("ALTER TABLE `signed_configuration_nonces_v12` RENAME TO `signed_configuration_nonces`")
        // Dropping the old table removed its expiry index, so the index is recreated on the
        // renamed table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_signed_configuration_nonces_expiresAtMs` ON `signed_configuration_nonces` (`expiresAtMs`)")
    }
}
