/*
 * Keeps ARC4-40 privacy profiles by pairing persisted profile records with wrapped 5-byte keys
 * held through PrivacyKeyStore, bound to the profile id and Key ID. Each public call takes one
 * mutex, reads records from persistence, wraps or unwraps the key, and writes updated records
 * back. Wrapped blobs read from persistence are zero-filled in finally blocks. Plaintext appears
 * only inside key-store callbacks or in the PrivacyWriteRequest that withMaterial hands to its
 * block. Writes run under NonCancellable once they start, and records whose envelope fails for a
 * permanent reason are marked REQUIRES_REVERIFICATION rather than deleted.
 */
package com.selsatia.dmr

import android.security.keystore.KeyPermanentlyInvalidatedException
import com.selsatia.dmr.core.model.InteropStatus
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.security.PrivacyKeyBinding
import com.selsatia.dmr.core.security.PrivacyKeySecurityUpgradeRequiredException
import com.selsatia.dmr.core.security.PrivacyKeyStore
import com.selsatia.dmr.radio.api.PrivacyWriteRequest
import java.time.Instant
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Safe boundary for the field-verified CJ1 v012 ARC4-40/one-byte Key ID model.
 */
@Singleton
class Arc4PrivacyProfileStore @Inject constructor(
    private val persistence: Arc4PrivacyProfilePersistence,
    private val keyStore: PrivacyKeyStore,
) {
    /**
     * Serialises every public operation so that a read-modify-write of a record and its key-store
     * entry can't interleave with another one. Mutex is not reentrant, so the private *Locked
     * helpers must only be called while the lock is already held, and they must never lock again.
     */
    private val mutex = Mutex()

    /**
     * Returns null for an unknown id. The summary is built before the finally wipes the blob
     * because toArc4Summary reads encryptedKeyBlob to set keyStored. The summary keeps only a
     * boolean, so wiping afterwards doesn't change it.
     */
    suspend fun readSummary(profileId: String): Arc4PrivacyProfileSummary? = mutex.withLock {
        requireValidProfileId(profileId)
        val profile = persistence.get(profileId) ?: return@withLock null
        val encryptedKeyBlob = profile.encryptedKeyBlob
        try {
            profile.toArc4Summary()
        } finally {
            encryptedKeyBlob?.fill(0)
        }
    }

    /**
     * Downgrades ARC4-40 profiles that claim verified MOTOTRBO interoperability
     * to lab-partial status and returns how many profiles were changed.
     */
    suspend fun downgradeFabricatedInteropClaims(): Int = mutex.withLock {
        // getAll yields every profile's wrapped blob, so the finally wipes all of them, including
        // profiles that were not downgraded, even when an upsert throws.
        val profiles = persistence.getAll()
        try {
            var downgraded = 0
            profiles.forEach { profile ->
                if (
                    profile.algorithm == PrivacyAlgorithm.ARC4_40 &&
                    profile.interopStatus == InteropStatus.VERIFIED_MOTOTRBO
                ) {
                    // Only this one firmware string is carried over, the same one saveAndClear
                    // writes. Any other recorded firmware becomes null.
                    val firmware = profile.verifiedModuleFirmware?.takeIf {
                        it == "DMR003N.UV4P.V012"
                    }
                    // NonCancellable keeps a started upsert from being abandoned by cancellation,
                    // so each profile is either rewritten or left as it was.
                    withContext(NonCancellable) {
                        persistence.upsert(
                            profile.copy(
                                interopStatus = InteropStatus.LAB_PARTIAL,
                                verifiedMotorolaModels = emptyList(),
                                verifiedModuleFirmware = firmware,
                                verifiedAt = null,
                            ),
                        )
                    }
                    downgraded += 1
                }
            }
            downgraded
        } finally {
            profiles.forEach { it.encryptedKeyBlob?.fill(0) }
        }
    }

    /**
     * Adopts the legacy owner-test profile as Enhanced Privacy after checking that
     * its key still opens under the CJ1 v012 binding. A permanently unreadable key
     * marks the profile for re-verification and the failure is rethrown.
     */
    suspend fun adoptLegacyOwnerTestProfile(
        appVersion: String,
        now: Instant = Instant.now(),
    ): Arc4PrivacyProfileSummary? = mutex.withLock {
        // Same bound as saveAndClear: the version must be non-blank and at most 96 characters.
        require(appVersion.isNotBlank() && appVersion.length <= MAX_APP_VERSION_LENGTH) {
            "Invalid application version metadata."
        }

        // Only the fixed legacy id is examined, and the result is null when no such record exists.
        val profile = persistence.get(LEGACY_OWNER_TEST_PROFILE_ID) ?: return@withLock null
        val encryptedKeyBlob = profile.encryptedKeyBlob
        try {
            // These checks throw before the inner try, so failing one never reaches the quarantine
            // path below and leaves the record unchanged.
            require(profile.algorithm == PrivacyAlgorithm.ARC4_40) {
                "The saved compatibility profile is not ARC4-40."
            }
            require(encryptedKeyBlob != null && encryptedKeyBlob.isNotEmpty()) {
                "The saved compatibility key is unavailable."
            }
            val keyId = profile.keyId ?: throw IllegalArgumentException(
                "The saved compatibility Key ID is unavailable.",
            )
            requireValidKeyId(keyId)
            // Key ID 1 is the only accepted value, as in saveAndClear and openMaterialLocked.
            require(keyId == 1) {
                "The saved compatibility key uses an unverified Key ID."
            }

            // Opening the envelope under the legacy binding shows that it still decrypts. The
            // plaintext is only length-checked and never leaves the callback.
            try {
                keyStore.withBoundDecryptedKey(
                    profileId = profile.id,
                    encryptedBlob = encryptedKeyBlob,
                    binding = PrivacyKeyBinding.cj1V012Arc4(profile.id, keyId),
                ) { plaintext ->
                    require(plaintext.size == ARC4_KEY_BYTES) {
                        "The saved compatibility key has an invalid length."
                    }
                }
            } catch (failure: Throwable) {
                // Only permanent failures lead to quarantine: a bad tag, an invalidated key, a
                // required upgrade, or any IllegalArgumentException in the cause chain, including
                // the length check above. Other failures propagate without touching the record.
                if (!failure.isPermanentLegacyEnvelopeFailure()) throw failure
                // The quarantined copy strips every verification field, including the firmware and
                // app version that a successful adoption keeps.
                val quarantined = profile.copy(
                    interopStatus = InteropStatus.REQUIRES_REVERIFICATION,
                    verifiedMotorolaModels = emptyList(),
                    verifiedModuleFirmware = null,
                    verifiedAppVersion = null,
                    verifiedAt = null,
                )
                // If recording the quarantine fails, that error is attached as suppressed, so the
                // caller still gets the original unwrap failure.
                try {
                    withContext(NonCancellable) {
                        persistence.upsert(quarantined)
                    }
                } catch (downgradeFailure: Throwable) {
                    failure.addSuppressed(downgradeFailure)
                }
                throw failure
            }

            // The name is replaced only while it still equals the legacy alias, so a name the user
            // chose survives. Status becomes LAB_PARTIAL and verifiedAt is cleared, matching what
            // saveAndClear writes.
            val adopted = profile.copy(
                name = if (profile.name == LEGACY_OWNER_TEST_ALIAS) {
                    DEFAULT_ENHANCED_PRIVACY_ALIAS
                } else {
                    profile.name
                },
                interopStatus = InteropStatus.LAB_PARTIAL,
                verifiedMotorolaModels = emptyList(),
                verifiedModuleFirmware = profile.verifiedModuleFirmware?.takeIf {
                    it == "DMR003N.UV4P.V012"
                },
                verifiedAppVersion = appVersion,
                verifiedAt = null,
            )
            // Last point where cancellation can stop adoption. After this check the write proceeds
            // even if the caller is cancelled.
            currentCoroutineContext().ensureActive()
            withContext(NonCancellable) { persistence.upsert(adopted) }
            adopted.toArc4Summary()
        } finally {
            encryptedKeyBlob?.fill(0)
        }
    }

    /** Wraps and stores the key; [key40] is cleared on every path. */
    suspend fun saveAndClear(
        profileId: String?,
        alias: String,
        keyId: Int,
        key40: ByteArray,
        appVersion: String,
        now: Instant = Instant.now(),
    ): Arc4PrivacyProfileSummary = try {
        // The outer try/finally sits around the lock, so key40 is zeroed even when waiting for the
        // mutex is cancelled or a validation throws.
        mutex.withLock {
            // A null id creates a new profile. "arc4-" plus a UUID is 41 characters of letters,
            // digits and hyphens, so it passes PROFILE_ID.
            val targetProfileId = profileId ?: newProfileId()
            // These flags record how far the save got, so the catch can tell whether a key-store
            // entry was left with no record referring to it.
            var committed = false
            var hadRecoverableEnvelope = false
            var envelopeCreated = false
            var existingBlob: ByteArray? = null
            var encryptedKeyBlob: ByteArray? = null
            try {
                requireValidProfileId(targetProfileId)
                val trimmedAlias = normalizeAlias(alias)
                requireValidKeyId(keyId)
                require(keyId == 1) {
                    "This field-verified ARC4 store supports Key ID 1 only."
                }
                require(key40.size == ARC4_KEY_BYTES) { "ARC4 key must be exactly 40 bits." }
                require(appVersion.isNotBlank() && appVersion.length <= MAX_APP_VERSION_LENGTH) {
                    "Invalid application version metadata."
                }

                val existing = persistence.get(targetProfileId)
                existingBlob = existing?.encryptedKeyBlob
                if (existing != null) {
                    require(existing.algorithm == PrivacyAlgorithm.ARC4_40) {
                        "The selected profile is not an ARC4-40 profile."
                    }
                    // An existing non-empty envelope means the key-store entry for this id was
                    // already in use, so the cleanup below leaves it alone.
                    hadRecoverableEnvelope = existingBlob?.isNotEmpty() == true
                }
                // Set before the wrap call, so a wrap that fails partway is still treated as
                // possibly having created an entry.
                envelopeCreated = true
                // The outer finally zeroes key40 whatever this call does with the array.
                val wrappedKey = keyStore.encryptBoundAndClear(
                    profileId = targetProfileId,
                    plaintext = key40,
                    binding = bindingFor(targetProfileId, keyId),
                )
                encryptedKeyBlob = wrappedKey
                require(wrappedKey.isNotEmpty()) { "Privacy key wrapping returned an empty envelope." }
                // A saved record is always LAB_PARTIAL, with the one accepted firmware string and
                // the caller's app version. rotationAt takes now, which defaults to the save time.
                val profile = PrivacyProfile(
                    id = targetProfileId,
                    name = trimmedAlias,
                    algorithm = PrivacyAlgorithm.ARC4_40,
                    keyId = keyId,
                    keySlot = null,
                    encryptedKeyBlob = wrappedKey,
                    interopStatus = InteropStatus.LAB_PARTIAL,
                    verifiedMotorolaModels = emptyList(),
                    verifiedModuleFirmware = "DMR003N.UV4P.V012",
                    verifiedAppVersion = appVersion,
                    verifiedAt = null,
                    rotationAt = now,
                )
                // Final cancellation check. committed is set inside the same non-cancellable block
                // as the upsert, so a completed write is recorded before any catch can run.
                currentCoroutineContext().ensureActive()
                withContext(NonCancellable) {
                    persistence.upsert(profile)
                    committed = true
                }
                profile.toArc4Summary()
            } catch (failure: Throwable) {
                // Remove a freshly created key envelope only when no profile record refers to it.
                if (
                    !hadRecoverableEnvelope &&
                    envelopeCreated &&
                    !committed &&
                    profileDefinitelyAbsent(targetProfileId, failure)
                ) {
                    // A deletion error is suppressed onto the original failure, so the caller
                    // learns why the save failed, not why cleanup did.
                    runCatching { withContext(NonCancellable) { keyStore.delete(targetProfileId) } }
                        .onFailure(failure::addSuppressed)
                }
                throw failure
            } finally {
                // The new and previous envelopes are zeroed on success and failure alike; the
                // returned summary carries no key bytes.
                encryptedKeyBlob?.fill(0)
                existingBlob?.fill(0)
            }
        }
    } finally {
        key40.fill(0)
    }

    /**
     * Only the name changes; the key, Key ID and verification status are copied unchanged. An
     * unknown id throws IllegalArgumentException with ARC4_PROFILE_NOT_FOUND.
     */
    suspend fun rename(profileId: String, alias: String): Arc4PrivacyProfileSummary = mutex.withLock {
        requireValidProfileId(profileId)
        val profile = requireNotNull(persistence.get(profileId)) { "ARC4_PROFILE_NOT_FOUND" }
        val encryptedKeyBlob = profile.encryptedKeyBlob
        try {
            require(profile.algorithm == PrivacyAlgorithm.ARC4_40) {
                "The selected profile is not an ARC4-40 profile."
            }
            val renamed = profile.copy(name = normalizeAlias(alias))
            persistence.upsert(renamed)
            renamed.toArc4Summary()
        } finally {
            encryptedKeyBlob?.fill(0)
        }
    }

    /**
     * Opens key material without exposing a durable plaintext outside [block].
     * The request is closed before the mutex is released.
     */
    suspend fun <T> withMaterial(
        profileId: String,
        block: suspend (PrivacyWriteRequest) -> T,
    ): T {
        // The id is validated before locking, so a malformed id fails without waiting for the
        // mutex.
        requireValidProfileId(profileId)
        return mutex.withLock {
            val request = try {
                openMaterialLocked(profileId)
            } catch (failure: Throwable) {
                // Marking happens while the lock is still held, and then the original failure is
                // rethrown. Because any IllegalArgumentException counts as permanent, a missing
                // record also reaches this path, finds nothing and writes nothing.
                if (failure.isPermanentLegacyEnvelopeFailure()) {
                    quarantinePermanentlyUnreadableProfileLocked(profileId, failure)
                }
                throw failure
            }
            try {
                block(request)
            } finally {
                // close() also runs when block throws.
                request.close()
            }
        }
    }

    /**
     * Runs while the caller is already failing. The read and the write are both non-cancellable,
     * so marking is still attempted after cancellation. Any error is suppressed onto
     * originalFailure instead of replacing it.
     */
    private suspend fun quarantinePermanentlyUnreadableProfileLocked(
        profileId: String,
        originalFailure: Throwable,
    ) {
        var current: PrivacyProfile? = null
        try {
            val unreadableProfile = withContext(NonCancellable) { persistence.get(profileId) }
            current = unreadableProfile
            // A missing record or a non-ARC4 record is left unchanged, though the finally still
            // wipes the blob that was read.
            if (unreadableProfile == null || unreadableProfile.algorithm != PrivacyAlgorithm.ARC4_40) return
            withContext(NonCancellable) {
                persistence.upsert(
                    unreadableProfile.copy(
                        interopStatus = InteropStatus.REQUIRES_REVERIFICATION,
                        verifiedMotorolaModels = emptyList(),
                        verifiedModuleFirmware = null,
                        verifiedAppVersion = null,
                        verifiedAt = null,
                    ),
                )
            }
        } catch (failure: Throwable) {
            originalFailure.addSuppressed(failure)
        } finally {
            current?.encryptedKeyBlob?.fill(0)
        }
    }

    /**
     * Must be called with the mutex held. The checks mirror adoption but use code-style messages,
     * and the binding comes from bindingFor, so the legacy id and other ids open under different
     * bindings.
     */
    private suspend fun openMaterialLocked(profileId: String): PrivacyWriteRequest {
        val profile = persistence.get(profileId)
            ?: throw IllegalArgumentException("ARC4_PROFILE_NOT_FOUND")
        val encryptedKeyBlob = profile.encryptedKeyBlob
            ?: throw IllegalArgumentException("ARC4_WRAPPED_KEY_MISSING")
        try {
            require(profile.algorithm == PrivacyAlgorithm.ARC4_40) { "ARC4_PROFILE_ALGORITHM_INVALID" }
            val keyId = profile.keyId ?: throw IllegalArgumentException("ARC4_KEY_ID_MISSING")
            requireValidKeyId(keyId)
            require(keyId == 1) { "ARC4_KEY_ID_NOT_FIELD_VERIFIED" }
            // The request built in the callback is the value withMaterial passes to block and
            // closes afterwards.
            return keyStore.withBoundDecryptedKey(
                profileId = profileId,
                encryptedBlob = encryptedKeyBlob,
                binding = bindingFor(profileId, keyId),
            ) { plaintext ->
                require(plaintext.size == ARC4_KEY_BYTES) { "ARC4_KEY_LENGTH_INVALID" }
                PrivacyWriteRequest(PrivacyAlgorithm.ARC4_40, keyId, null, plaintext)
            }
        } finally {
            // Wipes only the wrapped blob read here; the plaintext is handled inside
            // withBoundDecryptedKey.
            encryptedKeyBlob.fill(0)
        }
    }

    /** Returns whether a local profile record existed for [profileId]. */
    suspend fun deleteAfterHardwareClear(profileId: String): Boolean = mutex.withLock {
        requireValidProfileId(profileId)
        val profile = persistence.get(profileId)
        val encryptedKeyBlob = profile?.encryptedKeyBlob
        try {
            // A tombstone is written even for an unknown id. It holds no key, is marked
            // REQUIRES_REVERIFICATION, uses the fallback alias when the name is missing or blank,
            // and uses Key ID 0 when the stored one is missing or outside 0..255.
            val tombstone = PrivacyProfile(
                id = profileId,
                name = profile?.name?.takeIf { it.isNotBlank() } ?: PENDING_DELETION_ALIAS,
                algorithm = PrivacyAlgorithm.ARC4_40,
                keyId = profile?.keyId?.takeIf { it in ARC4_KEY_ID_RANGE } ?: 0,
                keySlot = null,
                encryptedKeyBlob = null,
                interopStatus = InteropStatus.REQUIRES_REVERIFICATION,
                rotationAt = profile?.rotationAt,
            )
            // The three steps run in order: stage the tombstone and detach references, delete the
            // key-store entry, then finalize. If one throws, the later steps don't run and the
            // staged tombstone stays in place.
            withContext(NonCancellable) {
                persistence.stageDeleteAndDetachReferences(
                    profileId = profileId,
                    deletionTombstone = tombstone,
                )
                // The blob copy read earlier is zeroed before the key-store entry is deleted; the
                // finally repeats this for paths that never get here.
                encryptedKeyBlob?.fill(0)
                keyStore.delete(profileId)
                persistence.finalizeDelete(profileId)
            }
            // Reports whether a record existed before the call, not whether the deletion changed
            // anything.
            profile != null
        } finally {
            encryptedKeyBlob?.fill(0)
        }
    }

    /**
     * Returns true only when a fresh read finds no record. A read error counts as "not absent", so
     * saveAndClear keeps the key-store entry whenever the answer is unsure. A blob that was read
     * is wiped at once.
     */
    private suspend fun profileDefinitelyAbsent(profileId: String, originalFailure: Throwable): Boolean = try {
        val profile = withContext(NonCancellable) {
            persistence.get(profileId)
        }
        profile?.encryptedKeyBlob?.fill(0)
        profile == null
    } catch (failure: Throwable) {
        originalFailure.addSuppressed(failure)
        false
    }

    /**
     * keyStored is true only for an ARC4-40 record with a Key ID in 0..255, no keySlot and a
     * non-empty blob. Example: keyId 300 gives keyId null and keyStored false. A non-ARC4 record
     * is always reported as REQUIRES_REVERIFICATION.
     */
    private fun PrivacyProfile.toArc4Summary(): Arc4PrivacyProfileSummary {
        val legacyOrUnknown = algorithm != PrivacyAlgorithm.ARC4_40
        val validKeyId = keyId?.takeIf { it in ARC4_KEY_ID_RANGE }
        val usable = !legacyOrUnknown && validKeyId != null && keySlot == null
        return Arc4PrivacyProfileSummary(
            profileId = id,
            alias = name,
            keyId = validKeyId,
            keyStored = usable && encryptedKeyBlob?.isNotEmpty() == true,
            interopStatus = if (legacyOrUnknown) InteropStatus.REQUIRES_REVERIFICATION else interopStatus,
            rotationAt = rotationAt,
        )
    }

    /**
     * Walks this throwable and its causes, and the seen set stops a cyclic chain from looping. The
     * result is true if any link is one of the four types or a subclass of one, such as
     * NumberFormatException.
     */
    private fun Throwable.isPermanentLegacyEnvelopeFailure(): Boolean {
        val seen = HashSet<Throwable>()
        var current: Throwable? = this
        while (current != null && seen.add(current)) {
            if (
                current is AEADBadTagException ||
                current is KeyPermanentlyInvalidatedException ||
                current is PrivacyKeySecurityUpgradeRequiredException ||
                current is IllegalArgumentException
            ) return true
            current = current.cause
        }
        return false
    }

    /**
     * The legacy id keeps its own binding. saveAndClear and openMaterialLocked both call this, so
     * the same id always gets the same binding for wrapping and opening.
     */
    private fun bindingFor(profileId: String, keyId: Int): ByteArray =
        if (profileId == LEGACY_OWNER_TEST_PROFILE_ID) {
            PrivacyKeyBinding.cj1V012Arc4(profileId, keyId)
        } else {
            PrivacyKeyBinding.arc4_40(profileId, keyId)
        }

    /**
     * Control characters are rejected before trimming, so a tab or newline fails the call rather
     * than being collapsed. Example: "  Ops   team " becomes "Ops team" (8 characters). Input of
     * only spaces trims to empty and fails the 1..40 check.
     */
    private fun normalizeAlias(alias: String): String {
        require(alias.none(Char::isISOControl)) { "Privacy key alias cannot contain control characters." }
        val normalized = alias.trim().replace(REPEATED_WHITESPACE, " ")
        require(normalized.length in 1..MAX_ALIAS_LENGTH) {
            "Privacy key alias must be 1 to $MAX_ALIAS_LENGTH characters."
        }
        return normalized
    }

    private fun requireValidProfileId(profileId: String) {
        // Accepts 1 to 128 characters, each a letter, digit, dot, underscore or hyphen.
        require(PROFILE_ID.matches(profileId)) { "Invalid privacy profile identifier." }
    }

    private fun requireValidKeyId(keyId: Int) {
        require(keyId in ARC4_KEY_ID_RANGE) { "ARC4 Key ID must fit in one byte." }
    }

    private fun newProfileId(): String = "arc4-${UUID.randomUUID()}"

    companion object {
        /**
         * 5 bytes is the 40-bit key length checked on save, on adoption and on open.
         */
        const val ARC4_KEY_BYTES = 5
        /**
         * Records with this id are the only ones adoption considers, and bindingFor uses the
         * cj1V012Arc4 binding for them.
         */
        const val LEGACY_OWNER_TEST_PROFILE_ID = "owner-test-cj1-v012-arc4"

        private const val DEFAULT_ENHANCED_PRIVACY_ALIAS = "Enhanced Privacy"
        private const val LEGACY_OWNER_TEST_ALIAS = "Motorola ARC4 (bound spare)"
        private const val MAX_ALIAS_LENGTH = 40
        private const val MAX_APP_VERSION_LENGTH = 96
        private const val PENDING_DELETION_ALIAS = "Pending Enhanced Privacy key deletion"
        private val ARC4_KEY_ID_RANGE = 0..0xFF
        private val PROFILE_ID = Regex("[A-Za-z0-9._-]{1,128}")
        private val REPEATED_WHITESPACE = Regex("\\s+")
    }
}
