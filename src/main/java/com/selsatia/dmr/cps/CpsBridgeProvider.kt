/*
 * Lets an external programming tool read the stored codeplug and stage, validate, commit, verify,
 * finalize or roll back a replacement codeplug, each transaction keyed by a hex token. openFile
 * streams bytes through reliable pipes pumped on a two-thread transfer executor, and call
 * dispatches the transaction methods. Methods that change state run under commitLock, which also
 * serializes status reads. A commit takes a service programming lease and then a local-data
 * mutation lease. Once a rollback receipt may exist, both leases stay retained with the token in
 * provider fields until finalize, rollback or recovery releases them. Recovery runs at startup,
 * before each openFile and call, and on a scheduled executor, restoring the pre-commit baseline
 * recorded in outstanding receipts.
 */
package com.selsatia.dmr.cps

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Process
import com.selsatia.dmr.codeplugReplacementAllowed
import com.selsatia.dmr.data.CodeplugCpsMergePolicy
import com.selsatia.dmr.data.CodeplugDiffer
import com.selsatia.dmr.data.CodeplugPersistedRows
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.service.CpsProgrammingLease
import com.selsatia.dmr.service.LinkdRadioService
import com.selsatia.dmr.service.RadioServiceStatus
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class CpsBridgeProvider : ContentProvider() {
    /**
     * Monitor that guards stage and receipt transitions and the retained-lease fields; it is
     * shared with commitStatusSerializer so a status read waits until an in-flight commit has
     * reached its outcome.
     */
    private val commitLock = Object()
    private val commitStatusSerializer = CpsCommitStatusSerializer(commitLock)
    /**
     * Two daemon threads copy pipe data so openFile can return its end of the pipe at once;
     * created lazily on the first transfer.
     */
    private val transferExecutor: ExecutorService by lazy {
        Executors.newFixedThreadPool(2) { task -> Thread(task, "linkd-cps-transfer").apply { isDaemon = true } }
    }
    /**
     * One daemon thread that runs recoverExpiredTransactions on a timer; scheduleRecovery cancels
     * the previous future before scheduling, and scheduledRecovery tracks the latest one.
     */
    private val recoveryExecutor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "linkd-cps-recovery").apply { isDaemon = true }
        }
    }
    /**
     * Set in onCreate; internal so commitImportAndSnapshot can reach the rollback and staging
     * stores through the provider.
     */
    internal lateinit var staging: CpsImportStagingStore
    internal lateinit var rollback: CpsRollbackStore
    private lateinit var dependencies: CpsBridgeEntryPoint
    /**
     * Per-install ID copied into status, error and capabilities bundles.
     */
    private lateinit var deviceBindingId: String
    /**
     * These four fields are set together by retainProgrammingLease and cleared together by
     * releaseRetainedProgrammingLease; a non-null token means one transaction holds the radio and
     * local data fenced, and recoveryTokenOrNull reports it as pending.
     */
    private var retainedProgrammingLease: CpsProgrammingLease? = null
    private var retainedMutationLease: LocalDataMutationBarrier.CpsMutationLease? = null
    private var retainedProgrammingToken: String? = null
    private var retainedRollbackExpiryEpochMs = 0L
    private var scheduledRecovery: ScheduledFuture<*>? = null

    /**
     * Without an application context the provider reports failure. Stores are built, then startup
     * recovery runs before cleanup, and expired stages are purged only while no rollback receipt
     * exists.
     */
    override fun onCreate(): Boolean {
        val appContext = context?.applicationContext ?: return false
        dependencies = EntryPointAccessors.fromApplication(appContext, CpsBridgeEntryPoint::class.java)
        val noBackupRoot = appContext.noBackupFilesDir.canonicalFile
        val stagingRoot = File(noBackupRoot, "cps-bridge-v1").canonicalFile
        // The canonical directory's parent must be the canonical no-backup root; a link that
        // resolves elsewhere changes the parent and makes check throw IllegalStateException out of
        // onCreate.
        check(stagingRoot.parentFile == noBackupRoot) { "CPS_STAGING_PATH_UNSAFE" }
        val rollbackRoot = File(noBackupRoot, "cps-rollback-v1").canonicalFile
        check(rollbackRoot.parentFile == noBackupRoot) { "CPS_ROLLBACK_PATH_UNSAFE" }
        deviceBindingId = CpsDeviceBindingIdStore(noBackupRoot).getOrCreate()
        staging = CpsImportStagingStore(stagingRoot)
        rollback = CpsRollbackStore(rollbackRoot)
        // Receipts left by an earlier process are resolved or fenced here, before the first
        // request is served.
        recoverStartupTransactions()
        if (rollback.tokens().isEmpty()) staging.cleanupExpired()
        return true
    }

    /**
     * The caller check applies even to MIME lookups; the three data routes share one JSON type and
     * an unsupported route returns null.
     */
    override fun getType(uri: Uri): String? {
        enforceAuthorizedCaller()
        return when (CpsBridgeContract.route(uri.pathSegments)) {
            is CpsBridgeRoute.Import,
            is CpsBridgeRoute.TransactionCodeplug,
            CpsBridgeRoute.Codeplug,
            -> "application/vnd.linkd.codeplug+json"
            CpsBridgeRoute.Unsupported -> null
        }
    }

    /**
     * The whole body runs under commitLock so no pipe opens while a commit or rollback is
     * deciding; recovery and terminal cleanup run first so the pending-token checks below see
     * current state. Refusals are FileNotFoundException whose message is a code.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        enforceAuthorizedCaller()
        return synchronized(commitLock) {
            recoverExpiredTransactions()
            cleanupTerminalReceipts()
            when (val route = CpsBridgeContract.route(uri.pathSegments)) {
                CpsBridgeRoute.Codeplug -> {
                    if (mode != "r") throw FileNotFoundException("CPS_READ_ONLY")
                    // While a token is pending, the stored codeplug may be an unfinalized import,
                    // so the plain read route is refused.
                    if (recoveryTokenOrNull() != null) throw FileNotFoundException("RECOVERY_PENDING")
                    openSanitizedCodeplugPipe()
                }
                is CpsBridgeRoute.TransactionCodeplug -> {
                    if (mode != "r") throw FileNotFoundException("CPS_READ_ONLY")
                    val status = staging.status(route.token)
                    // Succeeds only for the pending token whose stage is APPLYING,
                    // COMMIT_UNVERIFIED or COMMITTED; that token's owner can then read back what
                    // was stored before finalizing or rolling back.
                    if (!CpsBridgeRecoveryPolicy.transactionReadAllowed(
                            recoveryTokenOrNull(), route.token, status.state)) {
                        throw FileNotFoundException("TRANSACTION_READ_NOT_AVAILABLE")
                    }
                    openSanitizedCodeplugPipe()
                }
                is CpsBridgeRoute.Import -> {
                    // Only "w" and "wt" are accepted, and new staging is refused while a
                    // transaction awaits finalize or rollback.
                    if (mode !in setOf("w", "wt")) throw FileNotFoundException("CPS_IMPORT_WRITE_ONLY")
                    if (recoveryTokenOrNull() != null) throw FileNotFoundException("MUST_FINALIZE_OR_ROLLBACK")
                    openStagingPipe(route.token)
                }
                CpsBridgeRoute.Unsupported -> throw FileNotFoundException("CPS_ROUTE_NOT_FOUND")
            }
        }
    }

    /**
     * Steps: caller check, then recovery and cleanup housekeeping, then capabilities, which needs
     * no token, then token validation. While a token is pending, only status, finalizeImport and
     * rollbackImport with that same token reach dispatch. Example: pending A, "discard" with A
     * whose stage is FINALIZED gives TERMINAL_CLEANUP_PENDING; "status" with token B gives
     * RECOVERY_PENDING carrying B's status.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        enforceAuthorizedCaller()
        recoverExpiredTransactions()
        cleanupTerminalReceipts()
        if (rollback.tokens().isEmpty()) staging.cleanupExpired()
        if (method == "capabilities") return capabilitiesBundle()
        val token = CpsBridgeContract.validTokenOrNull(arg)
            ?: return errorBundle(arg.orEmpty(), "INVALID_TOKEN",
                "The import token must be 32 lowercase hexadecimal characters.")
        recoveryTokenOrNull()?.let { pendingToken ->
            if (token != pendingToken ||
                method !in CpsBridgeRecoveryPolicy.resolutionMethods) {
                // A token without a stage gives null here; errorBundle then reports NOT_FOUND.
                val status = runCatching { staging.status(token) }.getOrNull()
                return if (status != null &&
                    CpsBridgeRecoveryPolicy.mustWithholdTerminalStatus(
                        status.state, pendingToken, token)) {
                    terminalCleanupPendingBundle(token, status)
                } else {
                    errorBundle(token, "RECOVERY_PENDING",
                        "Resolve the pending CPS transaction before any other operation.",
                        status)
                }
            }
        }
        // Repository, service and file work run under this app's identity rather than the remote
        // caller's, and finally restores the caller's identity.
        val providerIdentity = Binder.clearCallingIdentity()
        return try {
            when (method) {
                "status" -> statusResponse(token)
                "validateImport" -> validateImport(token)
                "prepareForProgramming" -> prepareForProgramming(token)
                "commitImport" -> commitImport(token)
                "finalizeImport" -> finalizeImport(token)
                "rollbackImport" -> rollbackImport(token)
                "discard" -> discardImport(token)
                else -> errorBundle(token, "METHOD_NOT_SUPPORTED",
                    "The requested CPS method is not supported.")
            }
        } catch (exception: Exception) {
            // When the failing token is the pending one and its stage is already terminal,
            // cleanup-pending is reported instead of the error, so the client retries the same
            // resolution method. recoveryTokenOrNull is wrapped because it reads the receipt
            // store, which may itself throw.
            val status = runCatching { staging.status(token) }.getOrNull()
            if (status != null &&
                CpsBridgeRecoveryPolicy.mustWithholdTerminalStatus(
                    status.state, runCatching { recoveryTokenOrNull() }.getOrNull(), token)) {
                terminalCleanupPendingBundle(token, status)
            } else {
                // The code and message come from safeCpsErrorCode and safeCpsErrorMessage, so raw
                // exception text passes through safeStatusMessage before leaving the process.
                errorBundle(token, exception.safeCpsErrorCode(),
                    exception.safeCpsErrorMessage(), status)
            }
        } finally {
            Binder.restoreCallingIdentity(providerIdentity)
        }
    }

    /**
     * The row-based ContentProvider operations are not part of this protocol and throw with fixed
     * codes.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        throw UnsupportedOperationException("CPS_QUERY_NOT_SUPPORTED")

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("CPS_INSERT_NOT_SUPPORTED")

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("CPS_UPDATE_NOT_SUPPORTED")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("CPS_DELETE_NOT_SUPPORTED")

    /**
     * The export runs synchronously under app identity, and under commitLock held by openFile, so
     * the bytes come from one snapshot; only copying them into the pipe happens on the transfer
     * thread. A missing snapshot throws before any pipe exists.
     */
    private fun openSanitizedCodeplugPipe(): ParcelFileDescriptor {
        val bytes = withAppIdentity {
            runBlocking(Dispatchers.IO) {
                val codeplug = dependencies.localRadioRepository().codeplugSnapshot()
                    ?: throw FileNotFoundException("CPS_CODEPLUG_UNAVAILABLE")
                CpsBridgePayloadBoundary.export(codeplug)
            }
        }
        // A reliable pipe lets the writing thread report failure to the reader through
        // closeWithError; the read end goes back to the caller.
        val pipe = ParcelFileDescriptor.createReliablePipe()
        transferExecutor.execute {
            val writeEnd = pipe[1]
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(writeEnd).use { output ->
                    output.write(bytes)
                    output.flush()
                }
            } catch (exception: Exception) {
                // The error code travels to the reader; runCatching keeps a failed report from
                // escaping the executor thread.
                runCatching { writeEnd.closeWithError(exception.safeCpsErrorCode()) }
            }
        }
        return pipe[0]
    }

    /**
     * reserve runs before the pipe is created, so a rejected token fails openFile at once with its
     * code. receive then consumes the read end on a transfer thread while the caller writes into
     * the returned write end, and failures are reported to the writer through closeWithError.
     */
    private fun openStagingPipe(token: String): ParcelFileDescriptor {
        try {
            // Expired stages are purged before reserving, except while a rollback receipt exists.
            if (rollback.tokens().isEmpty()) staging.cleanupExpired()
            staging.reserve(token)
        } catch (exception: Exception) {
            throw FileNotFoundException(exception.safeCpsErrorCode())
        }
        val pipe = ParcelFileDescriptor.createReliablePipe()
        transferExecutor.execute {
            val readEnd = pipe[0]
            try {
                ParcelFileDescriptor.AutoCloseInputStream(readEnd).use { input -> staging.receive(token, input) }
            } catch (exception: Exception) {
                runCatching { readEnd.closeWithError(exception.safeCpsErrorCode()) }
            }
        }
        return pipe[1]
    }

    /**
     * Not under commitLock. RECEIVING is an error, and states other than STAGED and VALIDATED come
     * back unchanged as status. Otherwise the staged bytes are reparsed. A parse failure marks the
     * stage INVALID (best effort) and returns IMPORT_INVALID; success marks it VALIDATED and adds
     * summary counts.
     */
    private fun validateImport(token: String): Bundle {
        val initialStatus = staging.status(token)
        if (initialStatus.state == CpsStageState.RECEIVING) return errorBundle(token,
            "IMPORT_RECEIVING", "The import is still being received.", initialStatus)
        if (initialStatus.state !in setOf(CpsStageState.STAGED, CpsStageState.VALIDATED)) {
            return statusBundle(initialStatus)
        }
        val payload = try {
            CpsBridgePayloadBoundary.parseImport(staging.payload(token))
        } catch (exception: Exception) {
            runCatching { staging.markInvalid(token, exception.safeCpsErrorMessage()) }
            return errorBundle(token, "IMPORT_INVALID", exception.safeCpsErrorMessage(), runCatching { staging.status(token) }.getOrNull())
        }
        return successBundle(staging.markValidated(token)).apply { putImportSummary(payload) }
    }

    /**
     * Requires a VALIDATED stage. Readiness is decided by CpsProgrammingPreparationPolicy from the
     * lease-availability flag and codeplugReplacementAllowed. When not ready, a stop of the radio
     * service is requested and RADIO_STOPPING is returned with programmingReady false, so the
     * client retries this method.
     */
    private fun prepareForProgramming(token: String): Bundle = synchronized(commitLock) {
        val status = staging.status(token)
        if (status.state != CpsStageState.VALIDATED) {
            return errorBundle(token, "IMPORT_NOT_VALIDATED",
                "Validate this staged codeplug before preparing the radio.", status,
            ).apply { putBoolean("programmingReady", false) }
        }
        val radioStatus = dependencies.radioServiceStatus()
        val radioStopped = !radioStatus.cpsProgrammingLeaseAvailable()
        val replacementAllowed = codeplugReplacementAllowed(
            dependencies.radioController().state.value,
            false,
        )
        if (!CpsProgrammingPreparationPolicy.isReady(radioStopped, replacementAllowed)) {
            // stopService reports whether a running service was asked to stop; a missing context
            // or a thrown exception counts as false, which selects the disconnect-and-retry
            // message unless radioStopped is set.
            val stopRequested = requestRadioStopForProgramming()
            val message = if (stopRequested || radioStopped) {
                "The Link'd radio service is stopping safely for CPS programming."
            } else {
                "The radio is still active. Open Link'd, tap Disconnect, and retry Write."
            }
            return errorBundle(token, "RADIO_STOPPING", message, status)
                .apply { putBoolean("programmingReady", false) }
        }
        // The PROGRAMMING_READY code and message replace the stage's own code and message in the
        // returned bundle.
        return successBundle(status).apply {
            putString("code", "PROGRAMMING_READY")
            putString("message", "The Link'd radio is fully stopped and ready for CPS programming.")
            putBoolean("programmingReady", true)
        }
    }

    /**
     * Gates on stage state like validateImport and reparses the staged bytes rather than relying
     * on an earlier validation. It rejects stripped privacy data and checks the radio. It then
     * takes the service lease and the mutation lease, commits, reads back, verifies, and decides
     * in finally whether the leases stay retained for finalize or rollback.
     */
    private fun commitImport(token: String): Bundle = synchronized(commitLock) {
        val initialStatus = staging.status(token)
        if (initialStatus.state == CpsStageState.RECEIVING) return errorBundle(token,
            "IMPORT_RECEIVING", "The import is still being received.", initialStatus)
        if (initialStatus.state !in setOf(CpsStageState.STAGED, CpsStageState.VALIDATED)) {
            return statusBundle(initialStatus)
        }
        val payload = try {
            CpsBridgePayloadBoundary.parseImport(staging.payload(token))
        } catch (exception: Exception) {
            runCatching { staging.markInvalid(token, exception.safeCpsErrorMessage()) }
            return errorBundle(token, "IMPORT_INVALID", exception.safeCpsErrorMessage(), runCatching { staging.status(token) }.getOrNull())
        }
        // Any positive count rejects the whole import before the repository is touched; for
        // example, one removed privacy assignment gives INCOMING_PRIVACY_DATA_REJECTED.
        if (payload.privacyAssignmentsRemoved > 0 || payload.privacyMetadataDiscarded > 0) {
            return errorBundle(token, "INCOMING_PRIVACY_DATA_REJECTED",
                "Privacy must be configured locally on the radio; it cannot be imported by CPS.",
                staging.status(token))
        }
        val repository = dependencies.localRadioRepository()
        val controller = dependencies.radioController()
        val radioStatus = dependencies.radioServiceStatus()
        val leaseAvailable = radioStatus.cpsProgrammingLeaseAvailable()
        if (!leaseAvailable || !codeplugReplacementAllowed(controller.state.value, !leaseAvailable)) {
            return errorBundle(token, "RADIO_ACTIVE",
                "Disconnect and fully stop the radio before committing a codeplug.", staging.status(token))
        }
        // The lease can still be refused if the service state changed after the check above.
        val serviceLease = radioStatus.acquireCpsProgrammingLeaseOrNull()
            ?: return errorBundle(token, "RADIO_ACTIVE",
                "Disconnect and fully stop the radio before committing a codeplug.", staging.status(token))
        // The service lease is taken first; if the mutation barrier is busy, it is closed again so
        // the radio is not left fenced.
        val mutationLease = dependencies.localDataMutationBarrier().acquireCpsProgrammingOrNull()
            ?: run {
                serviceLease.close()
                return errorBundle(token, "LOCAL_DATA_BUSY",
                    "Wait for the current local change to finish, then retry the commit.", staging.status(token))
            }
        // Once a commit may have touched the stored codeplug, the leases stay held until finalize or rollback.
        var retainLeases = false
        // Set to the receipt's expiry inside the repository commit callback; stays 0 if the
        // callback never ran.
        val commitExpiryRef = Ref.LongRef()
        try {
            val (receipt, persisted) = try {
                // This repeats the stopped-radio check made before the leases were acquired. The
                // rollback receipt is saved before the stage is marked APPLYING, so an APPLYING
                // stage always has a stored receipt to restore from.
                runBlocking(Dispatchers.IO) {
                    commitImportAndSnapshot(radioStatus, controller, repository, payload, mutationLease, this@CpsBridgeProvider, token, commitExpiryRef)
                }
            } catch (exception: Exception) {
                val code = exception.safeCpsErrorCode()
                // The presence of a receipt decides the outcome. Example: a failure before
                // rollback.save leaves no token, so both leases close and the plain code is
                // returned. A failure after the save keeps the leases, marks COMMIT_UNVERIFIED and
                // points the client to rollbackImport.
                val rollbackStored = rollback.tokens().contains(token)
                retainLeases = rollbackStored
                val status = if (rollbackStored) runCatching {
                    staging.markCommitUnverified(token,
                        "The commit outcome requires an exact token rollback.") }.getOrNull()
                else staging.status(token)
                return errorBundle(token,
                    if (rollbackStored) "IMPORT_COMMIT_UNVERIFIED" else code,
                    when {
                        code == "RADIO_ACTIVE" ->
                            "Disconnect and fully stop the radio before committing a codeplug."
                        rollbackStored ->
                            "The commit outcome is unverified; use rollbackImport with this token."
                        else -> "The codeplug could not be committed."
                    },
                    status,
                )
            }
            // All four checks must hold: the expected persisted form matches the readback by
            // configuration and by rows, fields modeled in the payload were applied, and unmodeled
            // fields of the pre-commit baseline were preserved.
            val verified = CodeplugDiffer.samePersistedConfiguration(
                receipt.expectedPersisted, persisted) &&
                CodeplugPersistedRows.same(receipt.expectedPersisted, persisted) &&
                CodeplugCpsMergePolicy.modeledFieldsApplied(payload.codeplug, persisted) &&
                CodeplugCpsMergePolicy.unmodeledFieldsPreserved(receipt.baseline, persisted)
            // The leases stay held even after a verified commit, because finalizeImport or
            // rollbackImport must still resolve the transaction.
            retainLeases = true
            if (verified) {
                return successBundle(staging.markCommitted(token)).apply {
                    putBoolean("verified", true)
                    putImportSummary(payload)
                }
            }
            // If marking the stage fails, the current stage status is reported instead.
            val status = runCatching {
                staging.markCommitUnverified(token,
                    "The saved codeplug failed readback verification.")
            }.getOrNull() ?: staging.status(token)
            return errorBundle(token, "IMPORT_COMMIT_UNVERIFIED",
                "The saved codeplug failed verification; use rollbackImport with this token.", status)
        } finally {
            // Expiry: the value captured during commit if positive, else the stored receipt's
            // expiry, else now. With now, recoveryDelayMillis gives remaining 0, so recovery runs
            // after 1 ms.
            if (retainLeases) {
                retainProgrammingLease(
                    token,
                    serviceLease,
                    mutationLease,
                    commitExpiryRef.element.takeIf { it > 0L }
                        ?: runCatching { rollback.loadForRecovery(token).expiresAtEpochMs }
                            .getOrDefault(System.currentTimeMillis()),
                )
            } else {
                mutationLease.close()
                serviceLease.close()
            }
        }
    }

    /**
     * FINALIZED or ROLLED_BACK only repeats receipt cleanup. A missing receipt for a state outside
     * the listed set is reported as plain status; for a listed state, the load error is returned.
     * Otherwise the radio is checked, resolution leases are reused or taken, the baseline is
     * restored and verified, and the stage is marked ROLLED_BACK before the receipt is discarded,
     * so a failed discard leaves a terminal stage that later cleanup can finish.
     */
    private fun rollbackImport(token: String): Bundle = synchronized(commitLock) {
        val status = staging.status(token)
        if (!CpsBridgeRecoveryPolicy.durableReceiptAuthorizesRollback(status.state)) {
            return finishTerminalReceipt(token, status)
        }
        val record = try { rollback.loadForRecovery(token) } catch (exception: Exception) {
            return if (status.state !in setOf(CpsStageState.STAGED, CpsStageState.VALIDATED,
                    CpsStageState.APPLYING, CpsStageState.COMMIT_UNVERIFIED, CpsStageState.COMMITTED)) {
                statusBundle(status)
            } else errorBundle(token, exception.safeCpsErrorCode(), exception.safeCpsErrorMessage(), status)
        }
        val repository = dependencies.localRadioRepository()
        val controller = dependencies.radioController()
        val radioStatus = dependencies.radioServiceStatus()
        val serviceRunning = radioStatus.running.value
        if (serviceRunning || !codeplugReplacementAllowed(controller.state.value, serviceRunning)) {
            return errorBundle(token, "RADIO_ACTIVE",
                "Disconnect and fully stop the radio before rolling back a codeplug.", status)
        }
        // Null when another token holds the retained leases or either lease cannot be acquired.
        val leases = ensureResolutionLeases(token, radioStatus, record.expiresAtEpochMs)
            ?: return errorBundle(token, "RADIO_ACTIVE",
                "Disconnect and fully stop the radio before rolling back a codeplug.", status)
        val readBack = try {
            runBlocking(Dispatchers.IO) { rollbackPersistedSnapshot(radioStatus, controller, repository, record, leases) }
        } catch (exception: Exception) {
            return errorBundle(token, exception.safeCpsErrorCode(), exception.safeCpsErrorMessage(), staging.status(token))
        }
        // On mismatch the receipt and leases stay in place so rollbackImport can be retried.
        if (!CodeplugDiffer.samePersistedConfiguration(record.baseline, readBack) ||
            !CodeplugPersistedRows.same(record.baseline, readBack)) {
            return errorBundle(token, "ROLLBACK_VERIFY_FAILED",
                "The exact pre-commit codeplug could not be verified.", staging.status(token))
        }
        val result = staging.markRecoveredRolledBack(token)
        try {
            rollback.discard(token)
        } catch (_: Exception) {
            return terminalCleanupPendingBundle(token, result)
        }
        releaseRetainedProgrammingLease(token)
        return successBundle(result).apply {
            putBoolean("verified", true)
            putBoolean("rollbackAvailable", false)
        }
    }

    /**
     * Returns false when there is no context or stopService throws.
     */
    private fun requestRadioStopForProgramming(): Boolean {
        val appContext = context?.applicationContext ?: return false
        return runCatching { appContext.stopService(Intent(appContext, LinkdRadioService::class.java)) }
            .getOrDefault(false)
    }

    /**
     * Only COMMITTED moves to FINALIZED; an unverified commit reports its status and must be
     * rolled back instead. FINALIZED repeats cleanup. If discard throws after marking, release is
     * skipped and TERMINAL_CLEANUP_PENDING keeps the leases for a retry.
     */
    private fun finalizeImport(token: String): Bundle = synchronized(commitLock) {
        val status = staging.status(token)
        when (status.state) {
            CpsStageState.FINALIZED -> return finishTerminalReceipt(token, status)
            CpsStageState.COMMITTED -> Unit
            else -> return statusBundle(status)
        }
        val finalized = staging.markFinalized(token)
        return try {
            rollback.discard(token)
            releaseRetainedProgrammingLease(token)
            successBundle(finalized).apply {
                putBoolean("verified", true)
                putBoolean("rollbackAvailable", false)
            }
        } catch (_: Exception) {
            terminalCleanupPendingBundle(token, finalized)
        }
    }

    /**
     * Makes repeated finalize or rollback on a terminal stage idempotent: discard the receipt,
     * release the leases, report success; a failed discard reports cleanup pending.
     */
    private fun finishTerminalReceipt(token: String, status: CpsStageStatus): Bundle {
        return try {
            rollback.discard(token)
            releaseRetainedProgrammingLease(token)
            successBundle(status).apply {
                putBoolean("verified", true)
                putBoolean("rollbackAvailable", false)
            }
        } catch (_: Exception) {
            terminalCleanupPendingBundle(token, status)
        }
    }

    /**
     * Runs under commitLock through the serializer. A pending token whose stage is terminal is
     * reported as cleanup pending, so the client does not treat it as done while its receipt
     * remains.
     */
    private fun statusResponse(token: String): Bundle =
        commitStatusSerializer.readAfterCommitDecision {
            val status = staging.status(token)
            if (CpsBridgeRecoveryPolicy.mustWithholdTerminalStatus(
                    status.state, recoveryTokenOrNull(), token)) {
                terminalCleanupPendingBundle(token, status)
            } else {
                statusBundle(status)
            }
        }

    /**
     * Presents a terminal stage as COMMIT_UNVERIFIED with rollbackAvailable true and verified
     * false, overriding what errorBundle computed; the stored stage keeps its real state.
     */
    private fun terminalCleanupPendingBundle(
        token: String,
        terminalStatus: CpsStageStatus,
    ): Bundle {
        val status = terminalStatus.copy(
            state = CpsStageState.COMMIT_UNVERIFIED,
            code = "TERMINAL_CLEANUP_PENDING",
            message = "The terminal receipt cleanup is pending; retry the same resolution method.",
        )
        return errorBundle(
            token,
            "TERMINAL_CLEANUP_PENDING",
            status.message,
            status,
        ).apply {
            putBoolean("rollbackAvailable", true)
            putBoolean("verified", false)
        }
    }

    /**
     * Refused while a receipt exists or the stage is APPLYING, COMMIT_UNVERIFIED or COMMITTED;
     * terminal stages are reported unchanged.
     */
    private fun discardImport(token: String): Bundle = synchronized(commitLock) {
        val status = staging.status(token)
        if (rollback.tokens().contains(token) ||
            status.state in setOf(CpsStageState.APPLYING,
                CpsStageState.COMMIT_UNVERIFIED, CpsStageState.COMMITTED)) {
            return errorBundle(token, "MUST_FINALIZE_OR_ROLLBACK",
                "This transaction must be finalized or rolled back with the same token.", status)
        }
        if (status.state in setOf(CpsStageState.FINALIZED, CpsStageState.ROLLED_BACK)) {
            return statusBundle(status)
        }
        return statusBundle(staging.discard(token))
    }

    /**
     * The fields hold one transaction, so a second retain throws IllegalStateException. Recovery
     * is scheduled for the receipt expiry with no cap; for example, 900000 ms remaining gives a
     * delay of 900001 ms.
     */
    private fun retainProgrammingLease(
        token: String,
        lease: CpsProgrammingLease,
        mutationLease: LocalDataMutationBarrier.CpsMutationLease,
        expiresAtEpochMs: Long,
    ) {
        check(retainedProgrammingLease == null && retainedMutationLease == null) {
            "CPS_PROGRAMMING_FENCE_ALREADY_RETAINED"
        }
        retainedProgrammingLease = lease
        retainedMutationLease = mutationLease
        retainedProgrammingToken = token
        retainedRollbackExpiryEpochMs = expiresAtEpochMs
        scheduleRecovery(
            token,
            expiresAtEpochMs,
            Long.MAX_VALUE,
        )
    }

    /**
     * Three cases: the same token reuses its retained pair (null if either is missing), another
     * retained token yields null, and otherwise both leases are acquired and retained under this
     * token.
     */
    private fun ensureResolutionLeases(
        token: String,
        radioStatus: RadioServiceStatus,
        expiresAtEpochMs: Long,
    ): ResolutionLeases? {
        if (retainedProgrammingToken == token) {
            val serviceLease = retainedProgrammingLease ?: return null
            val mutationLease = retainedMutationLease ?: return null
            return ResolutionLeases(serviceLease, mutationLease)
        }
        if (retainedProgrammingLease != null || retainedMutationLease != null) return null
        val serviceLease = radioStatus.acquireCpsProgrammingLeaseOrNull() ?: return null
        val mutationLease = dependencies.localDataMutationBarrier().acquireCpsProgrammingOrNull()
            ?: run {
                serviceLease.close()
                return null
            }
        retainProgrammingLease(token, serviceLease, mutationLease, expiresAtEpochMs)
        return ResolutionLeases(serviceLease, mutationLease)
    }

    /**
     * Ignores other tokens. The fields are cleared before the leases close, and a pending recovery
     * is cancelled without interrupting one that is already running.
     */
    private fun releaseRetainedProgrammingLease(token: String) {
        if (retainedProgrammingToken != token) return
        val mutationLease = retainedMutationLease
        val lease = retainedProgrammingLease
        retainedProgrammingToken = null
        retainedMutationLease = null
        retainedProgrammingLease = null
        retainedRollbackExpiryEpochMs = 0L
        scheduledRecovery?.cancel(false)
        scheduledRecovery = null
        mutationLease?.close()
        lease?.close()
    }

    /**
     * Walks the receipts in order. An unreadable receipt fences with a retry expiry of now plus
     * 60000 ms and stops the walk. A terminal stage discards its receipt, or fences if the discard
     * fails. Other tokens are fenced and restored. A null lease pair or a failed restore stops the
     * walk, so later tokens wait for the next pass.
     */
    private fun recoverStartupTransactions() = synchronized(commitLock) {
        for (token in rollback.tokens()) {
            val loaded = runCatching { rollback.loadForRecovery(token) }
            if (loaded.isFailure) {
                ensureResolutionLeases(
                    token,
                    dependencies.radioServiceStatus(),
                    unknownReceiptRetryExpiry(),
                )
                break
            }
            val record = loaded.getOrThrow()
            val status = staging.status(token)
            if (CpsBridgeRecoveryPolicy.isTerminalCleanupState(status.state)) {
                runCatching { rollback.discard(token) }.onSuccess {
                    releaseRetainedProgrammingLease(token)
                }.onFailure {
                    ensureResolutionLeases(
                        token,
                        dependencies.radioServiceStatus(),
                        record.expiresAtEpochMs,
                    )
                }
                continue
            }
            val leases = ensureResolutionLeases(
                token,
                dependencies.radioServiceStatus(),
                record.expiresAtEpochMs,
            )
            if (leases == null || !recoverRecord(token, record, leases)) break
        }
    }

    /**
     * Uses the expired tokens, or every receipt token if that listing throws. Stops at the first
     * token that cannot be fenced or restored, and finally reschedules the recheck for the
     * retained token.
     */
    private fun recoverExpiredTransactions() = synchronized(commitLock) {
        try {
            val tokens = runCatching { rollback.expiredTokens() }.getOrElse { rollback.tokens() }
            for (token in tokens) {
                val loaded = runCatching { rollback.loadForRecovery(token) }
                if (loaded.isFailure) {
                    ensureResolutionLeases(
                        token,
                        dependencies.radioServiceStatus(),
                        unknownReceiptRetryExpiry(),
                    )
                    break
                }
                val record = loaded.getOrThrow()
                val leases = ensureResolutionLeases(
                    token,
                    dependencies.radioServiceStatus(),
                    record.expiresAtEpochMs,
                )
                if (leases == null || !recoverRecord(token, record, leases)) break
            }
        } finally {
            scheduleRetainedRecoveryRecheck()
        }
    }

    /**
     * The retained token is added to the receipt tokens, so it is checked even if it is not
     * listed. Failed discards are ignored and retried on the next openFile or call.
     */
    private fun cleanupTerminalReceipts() = synchronized(commitLock) {
        CpsBridgeRecoveryPolicy.cleanupTokens(
            rollback.tokens(),
            retainedProgrammingToken,
        ).forEach { token ->
            val status = staging.status(token)
            if (CpsBridgeRecoveryPolicy.isTerminalCleanupState(status.state)) {
                runCatching { rollback.discard(token) }.onSuccess {
                    releaseRetainedProgrammingLease(token)
                }
            }
        }
    }

    /**
     * Example: with now 1000 and receipt expiry 5000, the expiry 5000 is kept and the delay is
     * 4001 ms. With an unreadable or past receipt, the expiry becomes 61000 and the delay is
     * capped at 60000 ms.
     */
    private fun scheduleRetainedRecoveryRecheck() {
        val token = retainedProgrammingToken ?: return
        val now = System.currentTimeMillis()
        val receiptExpiry = runCatching {
            rollback.loadForRecovery(token).expiresAtEpochMs
        }.getOrNull()
        scheduleRecovery(
            token,
            CpsBridgeRecoveryPolicy.recoveryRecheckExpiry(
                now,
                receiptExpiry,
                RECOVERY_RECHECK_MAX_MILLIS,
            ),
            RECOVERY_RECHECK_MAX_MILLIS,
        )
    }

    /**
     * Now plus 60000 ms; Math.addExact throws on overflow.
     */
    private fun unknownReceiptRetryExpiry(): Long =
        CpsBridgeRecoveryPolicy.unknownReceiptRetryExpiry(
            System.currentTimeMillis(),
            RECOVERY_RECHECK_MAX_MILLIS,
        )

    /**
     * No-op unless the token is the retained one. Failures inside the scheduled run are swallowed,
     * and the next openFile or call retries recovery.
     */
    private fun scheduleRecovery(
        token: String,
        expiresAtEpochMs: Long,
        maximumDelayMillis: Long,
    ) {
        if (retainedProgrammingToken != token) return
        val delay = CpsBridgeRecoveryPolicy.recoveryDelayMillis(
            System.currentTimeMillis(),
            expiresAtEpochMs,
            maximumDelayMillis,
        )
        scheduledRecovery?.cancel(false)
        scheduledRecovery = recoveryExecutor.schedule(
            Runnable { runCatching { recoverExpiredTransactions() } },
            delay,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * A terminal stage only needs its receipt discarded and its leases released. Otherwise the
     * baseline is restored and the rows are compared, then the stage is marked rolled back, the
     * receipt discarded and the leases released. Any exception returns false and leaves the leases
     * retained.
     */
    private fun recoverRecord(token: String, record: CpsRollbackRecord, leases: ResolutionLeases): Boolean {
        val status = staging.status(token)
        if (status.state in setOf(CpsStageState.FINALIZED, CpsStageState.ROLLED_BACK)) {
            return runCatching { rollback.discard(token); releaseRetainedProgrammingLease(token) }.isSuccess
        }
        return runCatching {
            val persisted = runBlocking(Dispatchers.IO) {
                rollbackPersistedSnapshot(dependencies.radioServiceStatus(), dependencies.radioController(),
                    dependencies.localRadioRepository(), record, leases)
            }
            check(CodeplugPersistedRows.same(record.baseline, persisted)) { "ROLLBACK_VERIFY_FAILED" }
            staging.markRecoveredRolledBack(token)
            rollback.discard(token)
            releaseRetainedProgrammingLease(token)
        }.isSuccess
    }

    /**
     * Counts come from the parsed payload; schemaVersion matches the value advertised in
     * capabilitiesBundle.
     */
    private fun Bundle.putImportSummary(payload: CpsSanitizedImport) {
        putInt("schemaVersion", 4)
        putString("profileName", payload.codeplug.profile.name)
        putInt("zones", payload.codeplug.zones.size)
        putInt("channels", payload.codeplug.channels.size)
        putInt("contacts", payload.codeplug.contacts.size)
        putInt("rxGroups", payload.codeplug.rxGroupLists.size)
        putInt("scanLists", payload.codeplug.scanLists.size)
        putInt("privacyAssignmentsRemoved", payload.privacyAssignmentsRemoved)
        putInt("privacyMetadataDiscarded", payload.privacyMetadataDiscarded)
    }

    /**
     * ok is forced to true over statusBundle's state-based value.
     */
    private fun successBundle(status: CpsStageStatus): Bundle = statusBundle(status).apply {
        putBoolean("ok", true)
    }

    /**
     * Fixed advertisement plus two live values, recoveryPending and deviceBindingId;
     * rollbackTtlMillis of 900000 ms is 15 minutes and is a constant here, not read from the
     * rollback store.
     */
    private fun capabilitiesBundle(): Bundle = Bundle().apply {
        putBoolean("ok", true)
        putString("code", "CPS_CAPABILITIES")
        putString("message",
            "CPS reads and writes the non-secret RF codeplug only.")
        putString("scope", "RF_CODEPLUG_ONLY")
        putBoolean("canRead", true)
        putBoolean("canWrite", true)
        putBoolean("canDelete", false)
        putBoolean("deletionsUnsupported", true)
        putBoolean("canRollback", true)
        putBoolean("canFinalize", true)
        putBoolean("canPrepareProgramming", true)
        putString("prepareMethod", "prepareForProgramming")
        putBoolean("autoRollbackOnExpiry", true)
        putBoolean("startupRecovery", true)
        putBoolean("recoveryPending", recoveryTokenOrNull() != null)
        putString("rollbackMethod", "rollbackImport")
        putString("finalizeMethod", "finalizeImport")
        putLong("rollbackTtlMillis", 900_000L)
        putBoolean("rollbackRequiresExactCommittedState", true)
        putString("supported", "radioProfile|zones|channels|contacts|rxGroups|scanLists")
        putString("unsupported",
            "selector|voiceAnnouncements|soundProfile|privacyPersistence|radioLock|buttonAssignments|cellularPtt|mediumPower|spokenScanResult|entityDeletion|contactSource|contactAllowedCallTypes|talkerAlias|emergencyProfileId|analogTones|analogSquelch|analogMonitor|timeoutPreAlert|recordingEnabled|gpsLogging")
        putString("powerLevels", "LOW|HIGH")
        putInt("schemaVersion", 4)
        putInt("maxImportBytes", 5_000_000)
        putInt("tokenHexLength", 32)
        putInt("providerVersion", 2)
        putBoolean("writeRequiresRadioStopped", true)
        putString("deviceBindingId", deviceBindingId)
        putString("preservation", "PRESERVE_UNMODELED_REJECT_DELETION_V1")
        putString("transportProtection", "android.permission.DUMP")
    }

    /**
     * ok is false for failure-like states. rollbackAvailable needs a non-terminal state and a
     * stored receipt, and reading the receipt list can throw out of this method.
     */
    private fun statusBundle(status: CpsStageStatus): Bundle = Bundle().apply {
        putBoolean("ok", status.state !in setOf(
            CpsStageState.INVALID, CpsStageState.REJECTED, CpsStageState.COMMIT_UNVERIFIED,
            CpsStageState.FAILED, CpsStageState.NOT_FOUND))
        putString("code", status.code)
        putString("message", status.message)
        putString("token", status.token)
        putString("state", status.state.name)
        putLong("sizeBytes", status.sizeBytes)
        putLong("updatedAtEpochMs", status.updatedAtEpochMs)
        putString("deviceBindingId", deviceBindingId)
        putBoolean("verified", status.state.isVerifiedTerminal)
        putBoolean("rollbackAvailable",
            status.state !in setOf(CpsStageState.ROLLED_BACK, CpsStageState.FINALIZED) &&
                rollback.tokens().contains(status.token))
    }

    /**
     * Without a status, the state is NOT_FOUND and the time is now. The token is validated before
     * the receipt lookup, so an invalid argument echoed back by INVALID_TOKEN is not looked up.
     */
    private fun errorBundle(
        token: String,
        code: String,
        message: String,
        status: CpsStageStatus? = null,
    ): Bundle = Bundle().apply {
        putBoolean("ok", false)
        putString("code", code)
        putString("message", safeStatusMessage(message))
        putString("token", token)
        putString("state", status?.state?.name ?: CpsStageState.NOT_FOUND.name)
        putLong("sizeBytes", status?.sizeBytes ?: 0L)
        putLong("updatedAtEpochMs", status?.updatedAtEpochMs ?: System.currentTimeMillis())
        putString("deviceBindingId", deviceBindingId)
        putBoolean("verified", status?.state?.isVerifiedTerminal == true)
        putBoolean("rollbackAvailable",
            CpsBridgeContract.validTokenOrNull(token) != null && rollback.tokens().contains(token))
    }

    /**
     * Inline, so returns and exceptions from block pass straight through; the caller's identity is
     * restored in finally.
     */
    private inline fun <T> withAppIdentity(block: () -> T): T {
        val providerIdentity = Binder.clearCallingIdentity()
        try {
            return block()
        } finally {
            Binder.restoreCallingIdentity(providerIdentity)
        }
    }

    /**
     * Calls from this app's own uid pass. Any other caller must hold android.permission.DUMP, or
     * enforceCallingPermission throws SecurityException, and must also pass isAllowedUid. This
     * check runs before call clears the identity, so getCallingUid is the remote uid.
     */
    private fun enforceAuthorizedCaller() {
        val uid = Binder.getCallingUid()
        if (uid == Process.myUid()) return
        requireNotNull(context).enforceCallingPermission(
            "android.permission.DUMP",
            "CPS calls require the Android DUMP permission.",
        )
        if (!CpsBridgeCallerPolicy.isAllowedUid(uid, Process.myUid())) {
            throw SecurityException("CPS_CALLER_NOT_AUTHORIZED")
        }
    }

    /**
     * The retained token takes precedence, else the first listed receipt; a non-null result blocks
     * unrelated operations.
     */
    private fun recoveryTokenOrNull(): String? =
        retainedProgrammingToken ?: rollback.tokens().firstOrNull()

    private companion object {
        // Upper bound for recheck delays and for the retry expiry of unreadable receipts.
        const val RECOVERY_RECHECK_MAX_MILLIS = 60_000L
    }

    /**
     * The pair handed to rollbackPersistedSnapshot; the mutation lease is what authorizes the
     * restore.
     */
    internal data class ResolutionLeases(
        val service: CpsProgrammingLease,
        val mutation: LocalDataMutationBarrier.CpsMutationLease,
    )

}

/** Uppercase code before the first ':' of the message, otherwise a code derived from the exception type. */
internal fun Throwable.safeCpsErrorCode(): String {
    // The prefix check comes before the type checks. Example:
    // IllegalStateException("RADIO_ACTIVE") gives RADIO_ACTIVE, while
    // IllegalArgumentException("bad input") fails the regex because of the lowercase letters and
    // space, and gives IMPORT_INVALID.
    val prefix = (message ?: "").substringBefore(':').trim()
    return when {
        prefix.matches(Regex("[A-Z0-9_]{3,64}")) -> prefix
        this is CpsImportTooLargeException -> "IMPORT_TOO_LARGE"
        this is IllegalArgumentException -> "IMPORT_INVALID"
        this is IllegalStateException -> "IMPORT_FAILED"
        else -> "CPS_OPERATION_FAILED"
    }
}

/** Fixed text for known codes; any other message is passed through safeStatusMessage. */
internal fun Throwable.safeCpsErrorMessage(): String =
    when (safeCpsErrorCode()) {
        "IMPORT_EMPTY" -> "The import is empty."
        "IMPORT_TOO_LARGE" -> "The import is larger than 5 MB."
        "RADIO_ACTIVE" -> "Disconnect and fully stop the radio before committing a codeplug."
        "RADIO_STOPPING" -> "The Link'd radio service is stopping safely for CPS programming."
        "ROLLBACK_NOT_AVAILABLE" -> "No rollback is available for this import token."
        "ROLLBACK_EXPIRED" -> "The rollback window for this import has expired."
        "ROLLBACK_STATE_CHANGED" ->
            "The codeplug changed after this commit, so rollback was blocked without mutation."
        "ROLLBACK_CLOCK_INVALID" -> "The rollback receipt clock is invalid."
        "ROLLBACK_VERIFY_FAILED" -> "The restored codeplug could not be verified."
        "INVALID_TOKEN" -> "The import token is invalid."
        "IMPORT_NOT_FOUND" -> "The staged import was not found."
        "IMPORT_NOT_READY" -> "The import is not ready."
        "IMPORT_NOT_RECEIVING" -> "The import is not ready."
        else -> {
            // Sanitized exception message, or a generic fallback when nothing is left.
            val detail = safeStatusMessage(message ?: "")
            detail.ifBlank { "The CPS operation could not be completed." }
        }
    }
