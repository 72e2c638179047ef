/*
 * Defines the keys, method names, limits and capability lists that the CPS bridge provider and its
 * callers exchange, plus the URI path router. A caller passes a token as a path segment, and route
 * accepts it only when it is exactly 32 lowercase hex characters. As a result, every Import or
 * TransactionCodeplug route carries a well-formed token. The payload boundary enforces
 * MAX_IMPORT_BYTES on both export and import.
 */
package com.selsatia.dmr.cps

import android.Manifest

/** Wire constants and router for the CPS bridge provider. */
object CpsBridgeContract {
    const val AUTHORITY_SUFFIX = ".cps"
    const val PROVIDER_VERSION = 2
    const val SCOPE_RF_CODEPLUG_ONLY = "RF_CODEPLUG_ONLY"
    const val PRESERVATION_CONTRACT = "PRESERVE_UNMODELED_REJECT_DELETION_V1"

    const val KEY_TRANSPORT_PROTECTION = "transportProtection"

    const val KEY_PROVIDER_VERSION = "providerVersion"
    const val KEY_STARTUP_RECOVERY = "startupRecovery"
    const val KEY_MAX_IMPORT_BYTES = "maxImportBytes"
    const val KEY_DEVICE_BINDING_ID = "deviceBindingId"
    const val KEY_SUPPORTED = "supported"
    const val KEY_TOKEN_HEX_LENGTH = "tokenHexLength"
    const val METHOD_PREPARE_PROGRAMMING = "prepareForProgramming"
    const val KEY_PREPARE_METHOD = "prepareMethod"
    const val KEY_FINALIZE_METHOD = "finalizeMethod"
    const val KEY_ROLLBACK_METHOD = "rollbackMethod"
    const val KEY_WRITE_REQUIRES_RADIO_STOPPED = "writeRequiresRadioStopped"
    const val KEY_RECOVERY_PENDING = "recoveryPending"

    /** Operations that are absent from the provider. */
    const val UNSUPPORTED_CAPABILITIES = "selector|voiceAnnouncements|soundProfile|privacyPersistence|radioLock|buttonAssignments|cellularPtt|mediumPower|spokenScanResult|entityDeletion|contactSource|contactAllowedCallTypes|talkerAlias|emergencyProfileId|analogTones|analogSquelch|analogMonitor|timeoutPreAlert|recordingEnabled|gpsLogging"
    /**
     * The limit is in bytes, not characters: 5,000,000 bytes, checked against the UTF-8 encoded
     * size in CpsBridgePayloadBoundary.
     */
    const val MAX_IMPORT_BYTES = 5_000_000
    /**
     * 24 h × 60 min × 60 s × 1,000 ms = 86,400,000 ms; the Long suffixes keep the product in Long
     * arithmetic.
     */
    const val STAGING_TTL_MILLIS = 24L * 60L * 60L * 1_000L
    /**
     * 15 × 60 × 1,000 = 900,000 ms, fifteen minutes.
     */
    const val ROLLBACK_TTL_MILLIS = 15L * 60L * 1_000L
    const val STAGING_DIRECTORY = "cps-bridge-v1"
    const val ROLLBACK_DIRECTORY = "cps-rollback-v1"
    const val PROVIDER_PERMISSION = Manifest.permission.DUMP

    const val CODE_RADIO_STOPPING = "RADIO_STOPPING"
    /**
     * Capability and power-level lists are single strings with entries separated by a pipe, like
     * UNSUPPORTED_CAPABILITIES.
     */
    const val SUPPORTED_CAPABILITIES = "radioProfile|zones|channels|contacts|rxGroups|scanLists"
    const val SUPPORTED_POWER_LEVELS = "LOW|HIGH"
    /**
     * This must stay equal to the repetition count in tokenPattern; the regex, not this constant,
     * decides what route accepts.
     */
    const val TOKEN_HEX_LENGTH = 32

    const val METHOD_CAPABILITIES = "capabilities"
    const val METHOD_STATUS = "status"
    const val METHOD_VALIDATE_IMPORT = "validateImport"
    const val METHOD_COMMIT_IMPORT = "commitImport"
    const val METHOD_FINALIZE_IMPORT = "finalizeImport"
    const val METHOD_ROLLBACK_IMPORT = "rollbackImport"
    const val METHOD_DISCARD = "discard"

    const val KEY_TOKEN = "token"
    const val KEY_ZONES = "zones"
    const val KEY_CHANNELS = "channels"
    const val KEY_STATE = "state"
    const val KEY_ROLLBACK_AVAILABLE = "rollbackAvailable"
    const val KEY_ROLLBACK_TTL_MILLIS = "rollbackTtlMillis"
    const val KEY_AUTO_ROLLBACK_ON_EXPIRY = "autoRollbackOnExpiry"
    const val KEY_VERIFIED = "verified"
    const val KEY_ROLLBACK_REQUIRES_EXACT_STATE = "rollbackRequiresExactCommittedState"
    const val KEY_CONTACTS = "contacts"
    const val KEY_RX_GROUPS = "rxGroups"
    const val KEY_SCAN_LISTS = "scanLists"
    const val KEY_POWER_LEVELS = "powerLevels"
    const val KEY_CAN_READ = "canRead"
    const val KEY_CAN_WRITE = "canWrite"
    const val KEY_CAN_DELETE = "canDelete"
    const val KEY_CAN_FINALIZE = "canFinalize"
    const val KEY_CAN_PREPARE_PROGRAMMING = "canPrepareProgramming"
    const val KEY_CAN_ROLLBACK = "canRollback"
    const val KEY_PROGRAMMING_READY = "programmingReady"
    const val KEY_SCHEMA_VERSION = "schemaVersion"
    const val KEY_UPDATED_AT_EPOCH_MS = "updatedAtEpochMs"
    const val KEY_DELETIONS_UNSUPPORTED = "deletionsUnsupported"
    const val KEY_PRIVACY_ASSIGNMENTS_REMOVED = "privacyAssignmentsRemoved"
    const val KEY_PRIVACY_METADATA_DISCARDED = "privacyMetadataDiscarded"
    const val KEY_CODE = "code"
    const val KEY_MESSAGE = "message"

    const val KEY_UNSUPPORTED = "unsupported"
    const val KEY_OK = "ok"
    const val KEY_SIZE_BYTES = "sizeBytes"
    const val KEY_PROFILE_NAME = "profileName"

    const val MIME_TYPE = "application/vnd.linkd.codeplug+json"
    const val KEY_SCOPE = "scope"

    const val KEY_PRESERVATION = "preservation"
    /**
     * Only lowercase hex is accepted, so a token written in uppercase fails.
     */
    private val tokenPattern = Regex("[0-9a-f]{32}")

    /**
     * Returns raw unchanged when the whole string matches, since matches requires a full-string
     * match; null input or any other string yields null.
     */
    fun validTokenOrNull(raw: String?): String? = raw?.takeIf { tokenPattern.matches(it) }

    /**
     * Segments are compared exactly and by count: [v1, codeplug] gives Codeplug, [v1, import,
     * <token>] gives Import, and [v1, transaction, <token>, codeplug] gives TransactionCodeplug. A
     * trailing extra segment, an uppercase token or a 31-character token all fall through to
     * Unsupported.
     */
    fun route(pathSegments: List<String>): CpsBridgeRoute = when {
        pathSegments == listOf("v1", "codeplug") -> CpsBridgeRoute.Codeplug
        pathSegments.size == 3 &&
            pathSegments[0] == "v1" &&
            pathSegments[1] == "import" &&
            validTokenOrNull(pathSegments[2]) != null -> CpsBridgeRoute.Import(pathSegments[2])
        pathSegments.size == 4 &&
            pathSegments[0] == "v1" &&
            pathSegments[1] == "transaction" &&
            validTokenOrNull(pathSegments[2]) != null &&
            pathSegments[3] == "codeplug" -> CpsBridgeRoute.TransactionCodeplug(pathSegments[2])
        else -> CpsBridgeRoute.Unsupported
    }
}
