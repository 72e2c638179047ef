/*
 * Runs one codeplug import as a state machine published through `state`, moving Idle,
 * ChoosingFile, Loading, Preview, Applying, then back to Idle or to Error. Callers drive it in
 * order: beginSelection, fileChosen, prepare with the file text, then confirm; cancel or
 * failSelection can abort earlier. Every read and write of the shared fields happens under `lock`.
 * The suspend steps (decode, readCurrent, replacementAllowed, persist) run outside the lock. Their
 * results are kept only if the generation counter and the state still match what they were when
 * the work started.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * `decode` turns file text into a parsed import, and `readCurrent` returns the stored codeplug or
 * null. `replacementAllowed` is asked just before persisting; if it throws, confirm treats the
 * answer as false.
 */
class CodeplugImportCoordinator(
    private val decode: suspend (String) -> ParsedCodeplugImport,
    private val readCurrent: suspend () -> Codeplug?,
    private val persist: suspend (Codeplug) -> Unit,
    private val replacementAllowed: suspend () -> Boolean = { true }
) {
    // The counts are kept so that confirm can rebuild the preview against a newer baseline without
    // decoding again. `generation` ties this entry to the selection that produced it.
    private data class PendingImport(
        val candidate: Codeplug,
        val baseline: Codeplug?,
        val summary: CodeplugImportPreview,
        val incomingPrivacyAssignmentsRemoved: Int,
        val incomingPrivacyMetadataDiscarded: Int,
        val generation: Long
    )

    private val lock = Any()
    // Bumped on every new selection, failure or cancel so stale async work is ignored.
    private var generation = 0L
    private var pending: PendingImport? = null
    // Lets only one prepare call claim each Loading phase. fileChosen, failSelection, cancel and a
    // finished confirm reset it.
    private var prepareStarted = false
    private val mutableState = MutableStateFlow<CodeplugImportState>(
        CodeplugImportState.Idle
    )
    val state: StateFlow<CodeplugImportState> = mutableState.asStateFlow()

    // Works only from Idle, so an Error or Preview state must be cancelled before a new selection
    // can start.
    fun beginSelection(): Boolean = synchronized(lock) {
        if (mutableState.value != CodeplugImportState.Idle) return false
        generation += 1
        prepareStarted = false
        pending = null
        mutableState.value = CodeplugImportState.ChoosingFile
        true
    }

    fun fileChosen(): Boolean = synchronized(lock) {
        if (mutableState.value != CodeplugImportState.ChoosingFile) return false
        prepareStarted = false
        mutableState.value = CodeplugImportState.Loading
        true
    }

    // Takes the generation under the lock, then decodes and diffs without holding it. For example,
    // if cancel runs while decode is suspended, the generation moves from 3 to 4. The later check
    // then fails, the prepared work is dropped and the state stays Idle.
    suspend fun prepare(text: String): Boolean {
        val activeGeneration = synchronized(lock) {
            if (mutableState.value != CodeplugImportState.Loading ||
                prepareStarted
            ) {
                return false
            }
            prepareStarted = true
            generation
        }
        val result = runCatching {
            val parsed = decode(text)
            // Counted on the decoded codeplug before sanitizing, so the preview reports how much
            // incoming metadata was dropped.
            val incomingPrivacyMetadataDiscarded =
                parsed.codeplug.privacyProfileMetadata.size
            val sanitized = CodeplugImportPolicy.sanitize(parsed.codeplug)
            val current = readCurrent()
            PendingImport(
                candidate = sanitized,
                baseline = current,
                summary = CodeplugDiffer.preview(
                    current = current,
                    incoming = sanitized,
                    incomingPrivacyAssignmentsRemoved =
                        parsed.incomingPrivacyAssignmentsRemoved,
                    incomingPrivacyMetadataDiscarded =
                        incomingPrivacyMetadataDiscarded
                ),
                incomingPrivacyAssignmentsRemoved =
                    parsed.incomingPrivacyAssignmentsRemoved,
                incomingPrivacyMetadataDiscarded =
                    incomingPrivacyMetadataDiscarded,
                generation = activeGeneration
            )
        }
        // Rejects the result if a cancel, failure or new selection happened meanwhile, or if the
        // state left Loading.
        synchronized(lock) {
            if (generation != activeGeneration ||
                mutableState.value != CodeplugImportState.Loading
            ) {
                return false
            }
            result.getOrNull()?.let { prepared ->
                pending = prepared
                mutableState.value = CodeplugImportState.Preview(prepared.summary)
            }
            result.exceptionOrNull()?.let { error ->
                pending = null
                mutableState.value = CodeplugImportState.Error(
                    userFacingMessage(error)
                )
            }
        }
        // Returns false on a decode or read failure even though the state has already moved to
        // Error.
        return result.isSuccess
    }

    // Only valid while a file is being chosen or loaded. Bumping the generation makes an in-flight
    // prepare discard its result.
    fun failSelection(error: Throwable): Boolean = synchronized(lock) {
        if (mutableState.value != CodeplugImportState.ChoosingFile &&
            mutableState.value != CodeplugImportState.Loading
        ) {
            return false
        }
        generation += 1
        prepareStarted = false
        pending = null
        mutableState.value = CodeplugImportState.Error(userFacingMessage(error))
        true
    }

    // Refused during Applying, so a running persist cannot be interrupted. Cancel is allowed from
    // Error and Preview.
    fun cancel(): Boolean = synchronized(lock) {
        if (mutableState.value is CodeplugImportState.Applying) return false
        generation += 1
        prepareStarted = false
        pending = null
        mutableState.value = CodeplugImportState.Idle
        true
    }

    // Moving to Applying under the lock makes a second concurrent confirm return BUSY and blocks
    // cancel until this call finishes.
    suspend fun confirm(): CodeplugImportConfirmationResult {
        val active = synchronized(lock) {
            val preview =
                mutableState.value as? CodeplugImportState.Preview ?: return CodeplugImportConfirmationResult.BUSY
            val prepared = pending
                ?: return CodeplugImportConfirmationResult.FAILED
            mutableState.value = CodeplugImportState.Applying(preview.summary)
            prepared
        }
        val latest = runCatching { readCurrent() }
            .getOrElse { error ->
                synchronized(lock) {
                    if (isActive(active)) {
                        pending = null
                        mutableState.value = CodeplugImportState.Error(
                            userFacingMessage(error)
                        )
                    }
                }
                return CodeplugImportConfirmationResult.FAILED
            }
        // The stored configuration changed since the preview was built: show a fresh preview instead.
        if (!CodeplugDiffer.samePersistedConfiguration(active.baseline, latest)) {
            synchronized(lock) {
                if (!isActive(active)) {
                    return CodeplugImportConfirmationResult.BUSY
                }
                // The refreshed entry takes `latest` as its new baseline, so the next confirm
                // compares against it. The user has to confirm again.
                val refreshed = CodeplugDiffer.preview(
                    current = latest,
                    incoming = active.candidate,
                    incomingPrivacyAssignmentsRemoved =
                        active.incomingPrivacyAssignmentsRemoved,
                    incomingPrivacyMetadataDiscarded =
                        active.incomingPrivacyMetadataDiscarded,
                    localConfigurationChangedSincePreview = true
                )
                pending = active.copy(baseline = latest, summary = refreshed)
                mutableState.value = CodeplugImportState.Preview(refreshed)
            }
            return CodeplugImportConfirmationResult.PREVIEW_REFRESHED
        }
        // The pending entry stays in place and the state returns to Preview, so confirm can be
        // retried once replacement is allowed.
        val canReplace = runCatching { replacementAllowed() }.getOrDefault(false)
        if (!canReplace) {
            synchronized(lock) {
                if (!isActive(active)) {
                    return CodeplugImportConfirmationResult.BUSY
                }
                mutableState.value = CodeplugImportState.Preview(active.summary)
            }
            return CodeplugImportConfirmationResult.RADIO_ACTIVE
        }
        // Runs outside the lock while the state stays Applying.
        val persistence = runCatching { persist(active.candidate) }
        synchronized(lock) {
            if (!isActive(active)) return CodeplugImportConfirmationResult.BUSY
            pending = null
            prepareStarted = false
            mutableState.value = if (persistence.isSuccess) {
                CodeplugImportState.Idle
            } else {
                CodeplugImportState.Error(
                    userFacingMessage(requireNotNull(persistence.exceptionOrNull()))
                )
            }
        }
        return if (persistence.isSuccess) {
            CodeplugImportConfirmationResult.IMPORTED
        } else {
            CodeplugImportConfirmationResult.FAILED
        }
    }

    // All three conditions must hold: the coordinator generation, the pending entry's generation
    // and the Applying state.
    private fun isActive(active: PendingImport): Boolean =
        generation == active.generation &&
            pending?.generation == active.generation &&
            mutableState.value is CodeplugImportState.Applying

    // Shortens the message and masks anything that looks like a credential.
    private fun userFacingMessage(error: Throwable): String =
        error.message
            ?.take(180)
            ?.replace(Regex("(?i)(key|secret|token)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")
            ?: error::class.java.simpleName
}
