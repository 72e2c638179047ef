/*
 * Keeps a foreground group alive with two repeating loops: presence is reported as ONLINE over
 * cellular every 30 seconds, and call alerts are refreshed every 3 seconds, with the callback told
 * each time. activate and deactivate run under a mutex and cancel and join the previous group's
 * job before anything else starts. When a job ends, presence is cleared and the callback fires
 * once more, even during cancellation.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AccountForegroundRadioExperience(
    private val scope: CoroutineScope,
    private val updatePresence: suspend (
        groupId: String,
        status: LinkdPresenceStatus,
        transport: LinkdRadioTransport
    ) -> Unit,
    private val clearPresence: suspend (groupId: String) -> Unit,
    private val refreshCallAlerts: suspend () -> Unit,
    private val onCallAlertsRefreshed: (groupId: String) -> Unit = {}
) {
    // Serializes activate and deactivate so that only one swap of the active job runs at a time.
    private val mutex = Mutex()

    // Volatile because cancelWithoutJoin and activeGroupId read and write it without holding the
    // mutex.
    @Volatile
    private var active: ActiveGroup? = null

    suspend fun activate(groupId: String) {
        mutex.withLock {
            val alreadyActive = active
            // Activating the same group again while its job runs does nothing, but a finished job
            // for that group is replaced.
            if (alreadyActive?.groupId == groupId && alreadyActive.job.isActive) {
                return
            }
            if (active != null) {
                active = null
            }
            // Joining lets the old group's clearPresence finish before the new group's first
            // presence update.
            alreadyActive?.job?.cancelAndJoin()
            // The lazy start keeps the loops from running until active already holds this job.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    // Waits on both loops, and if one throws, the other is cancelled before
                    // finally runs.
                    coroutineScope {
                        launch {
                            while (true) {
                                updatePresence(
                                    groupId,
                                    LinkdPresenceStatus.ONLINE,
                                    LinkdRadioTransport.CELLULAR
                                )
                                delay(PRESENCE_REFRESH_MILLIS)
                            }
                        }
                        launch {
                            while (true) {
                                refreshCallAlerts()
                                onCallAlertsRefreshed(groupId)
                                delay(CALL_ALERT_REFRESH_MILLIS)
                            }
                        }
                    }
                } finally {
                    // NonCancellable lets the suspending cleanup finish inside a job that is being
                    // cancelled.
                    withContext(NonCancellable) {
                        // Clear presence once the foreground loop stops.
                        clearPresence(groupId)
                        // Notify listeners once more after leaving the group.
                        onCallAlertsRefreshed(groupId)
                    }
                }
            }
            val candidate = ActiveGroup(groupId, job)
            active = candidate
            job.start()
        }
    }

    suspend fun deactivate() {
        mutex.withLock {
            val current = active
            if (current != null) {
                active = null
            }
            current?.job?.cancelAndJoin()
        }
    }

    /**
     * Cancels the active loop without waiting for it to finish, for callers
     * that cannot suspend.
     */
    fun cancelWithoutJoin() {
        // The job's finally block still clears presence afterwards, but the caller does not wait
        // for it.
        val current = active ?: return
        active = null
        current.job.cancel()
    }

    internal fun activeGroupId(): String? = active?.groupId

    private data class ActiveGroup(
        val groupId: String,
        val job: Job
    )

    private companion object {
        const val PRESENCE_REFRESH_MILLIS = 30_000L
        const val CALL_ALERT_REFRESH_MILLIS = 3_000L
    }
}
