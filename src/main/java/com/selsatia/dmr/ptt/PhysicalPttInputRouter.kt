package com.selsatia.dmr.ptt

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Converts physical key events into scoped press and release transitions.
 *
 * The configured mapping is the complete `(keyCode, inputDeviceDescriptor)` pair. Key up or
 * [release] always releases the active press. Calibration is the only path that can map an
 * unknown trigger: it captures a key after two identical press/release cycles.
 *
 * Every public operation is a short non-suspending critical section under [transitionLock], and
 * the press, release and capture callbacks are invoked while it is held.
 */
class PhysicalPttInputRouter(
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit,
    private val onCaptured: (PhysicalPttKeyMapping) -> Unit,
    private val onRejected: (Int) -> Unit,
    private val isCalibratableKey: (Int) -> Boolean,
) {
    private val transitionLock = Any()
    private val configuredMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val activePressedMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val releaseToArmMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val suppressUntilUpMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val calibrationCandidateMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val calibrationPressMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val pendingCapturedMapping = AtomicReference<PhysicalPttKeyMapping?>(null)
    private val mutableCalibrationArmed = MutableStateFlow(false)

    val calibrationArmed: StateFlow<Boolean> = mutableCalibrationArmed.asStateFlow()
    private val mutableCalibrationSaving = MutableStateFlow(false)
    val calibrationSaving: StateFlow<Boolean> = mutableCalibrationSaving.asStateFlow()

    fun updateConfiguredMapping(mapping: PhysicalPttKeyMapping?) {
        // A key that cannot be calibrated, or a blank descriptor, is stored as no mapping.
        val validated =
            mapping?.takeIf {
                isCalibratableKey(it.keyCode) && it.inputDeviceDescriptor.isNotBlank()
            }
        synchronized(transitionLock) {
            val previous = configuredMapping.getAndSet(validated)
            // Reapplying an equal mapping keeps any active press. Only a real change forces a
            // release.
            if (previous != validated) {
                // A changed mapping must see an UP before it can press; any active press is
                // released.
                releaseToArmMapping.set(validated)
                forceReleaseLocked()
            }
        }
    }

    fun beginCalibration() {
        synchronized(transitionLock) {
            forceReleaseLocked()
            resetCalibrationSessionLocked()
            pendingCapturedMapping.set(null)
            mutableCalibrationSaving.value = false
            mutableCalibrationArmed.value = true
        }
    }

    fun cancelCalibration() {
        synchronized(transitionLock) {
            forceReleaseLocked()
            // While a capture is saving, stay armed, so commit or failure can still settle it.
            if (!mutableCalibrationSaving.value) {
                mutableCalibrationArmed.value = false
                resetCalibrationSessionLocked()
            }
        }
    }

    fun commitPersistedCapture(mapping: PhysicalPttKeyMapping): Boolean {
        synchronized(transitionLock) {
            val pending = pendingCapturedMapping.get()
            // Only a pending capture equal to this mapping commits. A stale or repeated commit
            // returns false and changes nothing.
            if (
                !mutableCalibrationSaving.value ||
                pending != mapping ||
                !pendingCapturedMapping.compareAndSet(pending, null)
            ) {
                return false
            }
            configuredMapping.set(mapping)
            // The captured key was already seen UP during calibration, so it may press right away.
            releaseToArmMapping.set(null)
            mutableCalibrationSaving.value = false
            mutableCalibrationArmed.value = false
            resetCalibrationSessionLocked()
            return true
        }
    }

    /**
     * Abandons a pending capture after persisting it failed. The previously configured mapping,
     * or none, stays in place and must see an UP before it can press again.
     */
    fun failPersistedCapture() {
        synchronized(transitionLock) {
            // If nothing was configured, this sets no hold.
            releaseToArmMapping.set(configuredMapping.get())
            pendingCapturedMapping.set(null)
            mutableCalibrationSaving.value = false
            mutableCalibrationArmed.value = false
            resetCalibrationSessionLocked()
            forceReleaseLocked()
        }
    }

    fun clearMapping() {
        synchronized(transitionLock) {
            mutableCalibrationArmed.value = false
            mutableCalibrationSaving.value = false
            pendingCapturedMapping.set(null)
            resetCalibrationSessionLocked()
            configuredMapping.set(null)
            releaseToArmMapping.set(null)
            forceReleaseLocked()
        }
    }

    fun release() {
        synchronized(transitionLock) {
            val released = activePressedMapping.get()
            resetCalibrationSessionLocked()
            // A key that was pressed may still be held down, so it must see an UP before it can
            // press again.
            released?.let { releaseToArmMapping.set(it) }
            forceReleaseLocked()
        }
    }

    fun handle(
        keyCode: Int,
        inputDeviceDescriptor: String?,
        edge: PhysicalKeyEdge,
        repeatCount: Int = 0,
    ): Boolean =
        synchronized(transitionLock) {
            handleLocked(
                keyCode = keyCode,
                inputDeviceDescriptor = inputDeviceDescriptor,
                edge = edge,
                repeatCount = repeatCount,
            )
        }

    /**
     * Handles a fresh repeat-count-zero DOWN from a trusted source. A release hold on the identical
     * pair is cleared first, so the DOWN is not suppressed as a still-held key.
     */
    fun handleTrustedFreshDown(keyCode: Int, inputDeviceDescriptor: String?): Boolean =
        synchronized(transitionLock) {
            val incomingMapping = PhysicalPttKeyMapping.create(keyCode, inputDeviceDescriptor)
            val releaseHeld = releaseToArmMapping.get()
            if (incomingMapping != null && releaseHeld == incomingMapping) {
                releaseToArmMapping.compareAndSet(releaseHeld, null)
                // Fall through to normal DOWN handling.
            }
            handleLocked(
                keyCode = keyCode,
                inputDeviceDescriptor = inputDeviceDescriptor,
                edge = PhysicalKeyEdge.DOWN,
                repeatCount = 0,
            )
        }

    private fun handleLocked(
        keyCode: Int,
        inputDeviceDescriptor: String?,
        edge: PhysicalKeyEdge,
        repeatCount: Int,
    ): Boolean {
        // While a capture is saving, every key event is consumed and nothing presses.
        if (mutableCalibrationSaving.value) return true
        val incomingMapping = PhysicalPttKeyMapping.create(keyCode, inputDeviceDescriptor)
        // Release holds apply only outside calibration. Calibration relies on its own until-UP
        // suppression.
        if (!mutableCalibrationArmed.value) {
            // A held pair must be released before it can press; its first UP consumes the hold.
            val releaseHeld = releaseToArmMapping.get()
            if (releaseHeld != null) {
                if (releaseHeld == incomingMapping) {
                    if (edge == PhysicalKeyEdge.UP) {
                        releaseToArmMapping.compareAndSet(releaseHeld, null)
                        forceReleaseLocked()
                    } else {
                        // Auto-repeat and duplicate DOWNs of the held pair stay suppressed; they
                        // are not a fresh physical press.
                    }
                    return true
                }
                // An UP with the same key code from another descriptor also ends the hold; it
                // must not arm a press.
                if (edge == PhysicalKeyEdge.UP && releaseHeld.keyCode == keyCode) {
                    releaseToArmMapping.compareAndSet(releaseHeld, null)
                    forceReleaseLocked()
                    return true
                }
            }
        }

        // Set by a calibration DOWN. It clears only on that pair's UP or on a session reset.
        val suppressed = suppressUntilUpMapping.get()
        if (suppressed != null) {
            if (suppressed == incomingMapping) {
                if (edge == PhysicalKeyEdge.UP &&
                    suppressUntilUpMapping.compareAndSet(suppressed, null)
                ) {
                    val pressMapping = calibrationPressMapping.getAndSet(null)
                    // The press mapping is cleared whenever the candidate is discarded. An UP
                    // after such a discard therefore does not count as a press.
                    if (mutableCalibrationArmed.value && pressMapping == incomingMapping) {
                        completeCalibrationPress(requireNotNull(incomingMapping))
                    }
                }
                return true
            }

            if (mutableCalibrationArmed.value) {
                // Another key while a calibration key is held is swallowed; a fresh DOWN
                // discards the pending candidate.
                if (edge == PhysicalKeyEdge.DOWN && repeatCount == 0) {
                    resetCalibrationCandidateLocked()
                }
                return true
            }
        }

        if (mutableCalibrationArmed.value) {
            when (edge) {
                PhysicalKeyEdge.DOWN -> {
                    // Auto-repeat of the key being calibrated neither counts nor discards.
                    if (repeatCount > 0) return true
                    val candidate = calibrationCandidateMapping.get()
                    // A different key discards the pending candidate.
                    if (candidate != null && candidate != incomingMapping) {
                        resetCalibrationCandidateLocked()
                    }
                    if (incomingMapping != null && isCalibratableKey(keyCode)) {
                        suppressUntilUpMapping.set(incomingMapping)
                        calibrationPressMapping.set(incomingMapping)
                    } else {
                        resetCalibrationCandidateLocked()
                        onRejected(keyCode)
                    }
                    return true
                }

                PhysicalKeyEdge.UP -> {
                    // Only the candidate's own UP keeps it pending; any other UP discards it.
                    if (calibrationCandidateMapping.get() == incomingMapping) {
                        return true
                    }
                    resetCalibrationCandidateLocked()
                    return true
                }
            }
        }

        // With no configured mapping, unrelated keys return false so the caller can pass them on.
        val mapping = configuredMapping.get() ?: return false
        val active = activePressedMapping.get()
        // Example: the active pair is (24, "a") and UP arrives as (24, "b"). That UP still
        // releases, so the press cannot stick.
        if (edge == PhysicalKeyEdge.UP && active != null &&
            active.keyCode == keyCode && active != incomingMapping
        ) {
            // An UP with the active key code from another descriptor releases the active press.
            forceReleaseLocked()
            return true
        }
        // Other keys are not consumed.
        if (mapping != incomingMapping) return false

        when (edge) {
            PhysicalKeyEdge.DOWN -> {
                // Only the first DOWN of a held key presses.
                if (repeatCount == 0 && activePressedMapping.compareAndSet(null, mapping)) {
                    onPress()
                }
            }

            PhysicalKeyEdge.UP -> forceReleaseLocked()
        }
        return true
    }

    private fun completeCalibrationPress(mapping: PhysicalPttKeyMapping) {
        // Example: A down/up records candidate A. A down/up again captures A. The sequence A, B, B
        // captures B on the second B.
        if (calibrationCandidateMapping.compareAndSet(null, mapping)) {
            return // The first press only records the candidate; a second identical press commits it.
        }
        if (calibrationCandidateMapping.get() != mapping) {
            calibrationCandidateMapping.set(mapping)
            return
        }

        calibrationCandidateMapping.set(null)
        pendingCapturedMapping.set(mapping)
        // From here every key event is swallowed until commitPersistedCapture or
        // failPersistedCapture.
        mutableCalibrationSaving.value = true
        // Runs with the lock held and saving already true. A commit made from inside this callback
        // goes through, because the JVM monitor is reentrant.
        onCaptured(mapping)
    }

    private fun resetCalibrationCandidateLocked() {
        calibrationCandidateMapping.set(null)
        calibrationPressMapping.set(null)
    }

    private fun resetCalibrationSessionLocked() {
        resetCalibrationCandidateLocked()
        suppressUntilUpMapping.set(null)
    }

    /**
     * onRelease fires even if nothing was pressed, so it must tolerate redundant releases.
     */
    private fun forceReleaseLocked() {
        activePressedMapping.set(null)
        onRelease()
    }
}
