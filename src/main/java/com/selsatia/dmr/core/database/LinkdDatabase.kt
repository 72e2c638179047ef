/*
 * Declares the single Room database for radio, mesh, configuration and diagnostic data, listing
 * every entity table and exposing one DAO per area through abstract getters that Room implements.
 */
package com.selsatia.dmr.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Room will not open a changed schema at an unchanged version, so any edit to these entities or
 * their columns needs version raised from 12 with a migration; exportSchema writes each version's
 * schema as JSON.
 */
@Database(
    entities = [
        ChannelEntity::class,
        ContactEntity::class,
        DeviceIdentityEntity::class,
        DirectPeerOutgoingEntity::class,
        DirectPeerInboundClaimEntity::class,
        MeshNeighborEntity::class,
        MeshRouteEntity::class,
        PrivacyProfileEntity::class,
        RadioProfileEntity::class,
        RxGroupListEntity::class,
        ScanListEntity::class,
        PendingSignedConfigurationReceiptEntity::class,
        SignedConfigurationNonceEntity::class,
        ProvisioningGrantClaimEntity::class,
        TalkgroupEntity::class,
        ZoneEntity::class,
        RadioEventEntity::class,
        DiagnosticSnapshotEntity::class,
        CoveragePointEntity::class,
    ],
    version = 12,
    exportSchema = true,
)
/**
 * Converters declared here apply to every entity and DAO, so types such as Instant map to columns
 * even where an entity declares no converters itself.
 */
@TypeConverters(LinkdTypeConverters::class)
abstract class LinkdDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    abstract fun contactDao(): ContactDao
    abstract fun deviceIdentityDao(): DeviceIdentityDao
    abstract fun directPeerQueueDao(): DirectPeerQueueDao
    abstract fun meshNeighborDao(): MeshNeighborDao
    abstract fun meshRouteDao(): MeshRouteDao
    abstract fun privacyProfileDao(): PrivacyProfileDao
    abstract fun radioProfileDao(): RadioProfileDao
    abstract fun rxGroupListDao(): RxGroupListDao
    abstract fun scanListDao(): ScanListDao
    abstract fun signedConfigurationReceiptDao(): SignedConfigurationReceiptDao
    abstract fun signedConfigurationNonceDao(): SignedConfigurationNonceDao
    abstract fun provisioningGrantClaimDao(): ProvisioningGrantClaimDao
    abstract fun talkgroupDao(): TalkgroupDao
    abstract fun zoneDao(): ZoneDao
    abstract fun codeplugTransactionDao(): CodeplugTransactionDao
    abstract fun radioEventDao(): RadioEventDao
    abstract fun diagnosticDao(): DiagnosticDao
    abstract fun coverageDao(): CoverageDao
}
