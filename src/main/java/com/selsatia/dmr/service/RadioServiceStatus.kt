/*
 * Tracks who owns the radio service, under one lock, and hands out receipts drawn from a counter
 * that only grows, so calls carrying a receipt from an earlier run are turned away. serviceStarted
 * issues the owner receipt and serviceStopping hides the running state. The owner is cleared only
 * once serviceStopped has been called and every PTT start permit and fence has been released. A
 * CPS programming lease cannot be held while a service owner exists, and neither can start while
 * the other is active. Encrypted PTT authorization is tied to one receipt, channel, profile and
 * key, and needs background audio to be ready.
 */
package com.selsatia.dmr.service

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class RadioServiceStatus @Inject constructor() {
    private val mutableRunning = MutableStateFlow(false)
    val running: StateFlow<Boolean> = mutableRunning.asStateFlow()
    private val mutableGenerationReceipt = MutableStateFlow<Long?>(null)
    val generationReceipt: StateFlow<Long?> = mutableGenerationReceipt.asStateFlow()
    private val mutableBackgroundPttAudioReady = MutableStateFlow(false)
    val backgroundPttAudioReady: StateFlow<Boolean> = mutableBackgroundPttAudioReady.asStateFlow()
    /**
     * Guards every private var and every flow write, so each check-then-update runs as one atomic
     * step.
     */
    private val lock = Any()
    /**
     * Each receipt is a new epoch value. For example, a start gets 1, a stop moves the counter on,
     * and the next start gets 3, so an old receipt never matches the current one.
     */
    private var epoch = 0L
    private var cpsProgrammingReceipt = 0L
    /**
     * Zero means no owner. It stays set after serviceStopping until
     * completeStoppedServiceIfReadyLocked clears it, so late permit and fence releases still
     * match.
     */
    private var ownerReceipt = 0L
    private var pttStartFenceCount = 0
    private var activePttStartCount = 0
    /**
     * Starts out completed, so awaiting it while no PTT start is active returns at once.
     */
    private var pttStartsDrained: CompletableDeferred<Unit> = completedPttStartsDrainedSignal()
    private var serviceCloseConfirmed = false
    private var encryptedPttReceipt = 0L
    private var encryptedPttChannelId: String? = null
    private var encryptedPttProfileId: String? = null
    private var encryptedPttKeyId: Int? = null

    internal fun serviceStarted(): Long = synchronized(lock) {
        // Returns 0 while a CPS lease is held or the previous owner is not fully closed. Every
        // receipt check requires a value above 0, so a 0 receipt is refused everywhere.
        if (cpsProgrammingReceipt > 0L || ownerReceipt > 0L) return 0L
        epoch += 1L
        ownerReceipt = epoch
        pttStartFenceCount = 0
        activePttStartCount = 0
        pttStartsDrained = completedPttStartsDrainedSignal()
        serviceCloseConfirmed = false
        clearEncryptedPttAuthorizationLocked()
        mutableBackgroundPttAudioReady.value = false
        mutableRunning.value = true
        mutableGenerationReceipt.value = ownerReceipt
        ownerReceipt
    }

    internal fun acquireCpsProgrammingLeaseOrNull(): CpsProgrammingLease? =
        synchronized(lock) {
            // Refuses the lease while the service is running or while a stopped owner still waits
            // on permits or fences.
            if (mutableRunning.value || ownerReceipt > 0L || cpsProgrammingReceipt > 0L) {
                return@synchronized null
            }
            epoch += 1L
            val receipt = epoch
            cpsProgrammingReceipt = receipt
            CpsProgrammingLease { releaseCpsProgrammingLease(receipt) }
        }

    internal fun serviceStopping(receipt: Long) {
        synchronized(lock) {
            // Only the current owner's receipt can stop the service. ownerReceipt is kept here so
            // outstanding permits and fences can still release against it.
            if (ownerReceipt != receipt || receipt <= 0L) return
            clearEncryptedPttAuthorizationLocked()
            epoch += 1L
            mutableBackgroundPttAudioReady.value = false
            mutableRunning.value = false
            mutableGenerationReceipt.value = null
        }
    }

    internal fun cpsProgrammingLeaseAvailable(): Boolean =
        synchronized(lock) {
            !mutableRunning.value && ownerReceipt == 0L && cpsProgrammingReceipt == 0L
        }

    private fun releaseCpsProgrammingLease(receipt: Long) {
        synchronized(lock) {
            if (receipt == cpsProgrammingReceipt && receipt > 0L) {
                cpsProgrammingReceipt = 0L
            }
        }
    }

    internal fun serviceStopped(receipt: Long) {
        synchronized(lock) {
            if (ownerReceipt != receipt || receipt <= 0L) return
            // The owner is cleared now only if no fences or permits remain; otherwise the last
            // release clears it.
            serviceCloseConfirmed = true
            completeStoppedServiceIfReadyLocked()
        }
    }

    fun currentReceiptOrNull(): Long? = synchronized(lock) {
        // Gives null once serviceStopping has run, even though ownerReceipt is still set.
        ownerReceipt.takeIf { mutableRunning.value && it > 0L }
    }

    fun accepts(receipt: Long): Boolean = synchronized(lock) {
        receipt > 0L && mutableRunning.value && ownerReceipt == receipt
    }

    /**
     * Same as accepts, but also refuses while any PTT start fence is held.
     */
    fun acceptsPttStart(receipt: Long): Boolean = synchronized(lock) {
        receipt > 0L &&
            mutableRunning.value &&
            ownerReceipt == receipt &&
            pttStartFenceCount == 0
    }

    internal fun acquirePttStartPermitOrNull(receipt: Long): PttStartPermit? = synchronized(lock) {
        if (receipt <= 0L || !mutableRunning.value || ownerReceipt != receipt ||
            pttStartFenceCount > 0
        ) {
            return@synchronized null
        }
        // A new signal is made only when the count goes from 0 to 1, so overlapping permits share
        // it. With two permits, the first release (2 to 1) leaves it pending and the second (1 to
        // 0) completes it.
        if (activePttStartCount == 0) pttStartsDrained = CompletableDeferred()
        activePttStartCount += 1
        PttStartPermit { releasePttStartPermit(receipt) }
    }

    internal suspend fun awaitPttStartsDrained(receipt: Long) {
        // The signal is read under the lock and awaited outside it, so the suspension does not
        // hold the lock.
        val signal = synchronized(lock) {
            when {
                receipt <= 0L || ownerReceipt != receipt || activePttStartCount == 0 -> null
                else -> pttStartsDrained
            }
        } ?: return
        signal.await()
    }

    internal fun acquirePttStartFenceOrNull(receipt: Long): PttStartFenceLease? =
        synchronized(lock) {
            if (receipt <= 0L || !mutableRunning.value || ownerReceipt != receipt) {
                return@synchronized null
            }
            // Fences stack, so new starts stay blocked until every fence has been released.
            pttStartFenceCount += 1
            PttStartFenceLease { releasePttStartFence(receipt) }
        }

    internal fun markBackgroundPttAudioReady(receipt: Long): Boolean = synchronized(lock) {
        if (receipt <= 0L || !mutableRunning.value || ownerReceipt != receipt) return@synchronized false
        mutableBackgroundPttAudioReady.value = true
        true
    }

    fun acceptsBackgroundPttAudio(receipt: Long): Boolean = synchronized(lock) {
        receipt > 0L && mutableRunning.value && ownerReceipt == receipt &&
            mutableBackgroundPttAudioReady.value
    }

    /**
     * Keeps only one authorization; a later successful call overwrites the earlier one.
     */
    internal fun markEncryptedPttAuthorized(
        receipt: Long,
        channelId: String,
        profileId: String,
        keyId: Int
    ): Boolean = synchronized(lock) {
        if (
            receipt <= 0L ||
            !mutableRunning.value ||
            ownerReceipt != receipt ||
            !mutableBackgroundPttAudioReady.value
        ) {
            return@synchronized false
        }
        encryptedPttReceipt = receipt
        encryptedPttChannelId = channelId
        encryptedPttProfileId = profileId
        encryptedPttKeyId = keyId
        true
    }

    fun acceptsEncryptedPttAuthorization(
        receipt: Long,
        channelId: String,
        profileId: String,
        keyId: Int
    ): Boolean = synchronized(lock) {
        // A local copy lets the nullable key be compared after the null check. A cleared
        // authorization, with a null key, never matches.
        val authorizedKeyId = encryptedPttKeyId
        receipt > 0L &&
            mutableRunning.value &&
            ownerReceipt == receipt &&
            mutableBackgroundPttAudioReady.value &&
            encryptedPttReceipt == receipt &&
            encryptedPttChannelId == channelId &&
            encryptedPttProfileId == profileId &&
            authorizedKeyId != null &&
            authorizedKeyId == keyId
    }

    fun clearEncryptedPttAuthorization() {
        synchronized(lock) { clearEncryptedPttAuthorizationLocked() }
    }

    private fun clearEncryptedPttAuthorizationLocked() {
        encryptedPttReceipt = 0L
        encryptedPttChannelId = null
        encryptedPttProfileId = null
        encryptedPttKeyId = null
    }

    private fun releasePttStartFence(receipt: Long) {
        synchronized(lock) {
            // Ignores releases from another run and repeated releases, so the count cannot go
            // below zero.
            if (ownerReceipt != receipt || receipt <= 0L || pttStartFenceCount <= 0) return
            pttStartFenceCount -= 1
            completeStoppedServiceIfReadyLocked()
        }
    }

    private fun releasePttStartPermit(receipt: Long) {
        synchronized(lock) {
            if (ownerReceipt != receipt || receipt <= 0L || activePttStartCount <= 0) return
            activePttStartCount -= 1
            // Wakes anyone in awaitPttStartsDrained once the last active start has finished.
            if (activePttStartCount == 0) pttStartsDrained.complete(Unit)
            completeStoppedServiceIfReadyLocked()
        }
    }

    /**
     * Runs after serviceStopped and after each release; whichever comes last clears ownership. For
     * example, if serviceStopped arrives while one permit is held, nothing happens until that
     * permit is released.
     */
    private fun completeStoppedServiceIfReadyLocked() {
        if (!serviceCloseConfirmed || pttStartFenceCount > 0 || activePttStartCount > 0 ||
            ownerReceipt <= 0L
        ) {
            return
        }
        clearEncryptedPttAuthorizationLocked()
        // From here on serviceStarted and the CPS lease can succeed again.
        ownerReceipt = 0L
        epoch += 1L
        serviceCloseConfirmed = false
        mutableBackgroundPttAudioReady.value = false
        mutableRunning.value = false
        mutableGenerationReceipt.value = null
    }

    private companion object {
        fun completedPttStartsDrainedSignal(): CompletableDeferred<Unit> =
            CompletableDeferred<Unit>().apply { complete(Unit) }
    }
}
