/*
 * Starts and controls two foreground services in the app's own package through explicit intents,
 * and holds one process-wide voice state that other code publishes. Connect and
 * talkgroup-selection intents carry a talkgroup ID checked against OWNER_TEST_TALKGROUP_ID_RANGE;
 * push-to-talk and stop go only to the phone service and carry no extra. Observers collect state,
 * while publish and update replace it and stamp a fresh changedAt.
 */
package com.selsatia.dmr

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

const val DEFAULT_OWNER_TEST_TALKGROUP_ID = 1

/**
 * Inclusive range, so 1 and 16776415 are both accepted; the default ID lies inside it.
 */
val OWNER_TEST_TALKGROUP_ID_RANGE = 1..16776415

object OwnerTestVoiceBridge {
    const val ACTION_CONNECT = "com.selsatia.dmr.ownertest.LIVEKIT_CONNECT"
    const val ACTION_SELECT_TALKGROUP = "com.selsatia.dmr.ownertest.LIVEKIT_SELECT_TALKGROUP"
    const val ACTION_PTT_DOWN = "com.selsatia.dmr.ownertest.LIVEKIT_PTT_DOWN"
    const val ACTION_PTT_UP = "com.selsatia.dmr.ownertest.LIVEKIT_PTT_UP"
    const val ACTION_STOP = "com.selsatia.dmr.ownertest.LIVEKIT_STOP"
    const val EXTRA_TALKGROUP_ID = "com.selsatia.dmr.ownertest.LIVEKIT_TALKGROUP_ID"

    /**
     * Both names start with a dot and are appended to the runtime package name, so with package
     * com.selsatia.dmr the phone target is com.selsatia.dmr.OwnerTestLiveKitPhoneService.
     */
    private const val PHONE_SERVICE_CLASS = ".OwnerTestLiveKitPhoneService"
    private const val GATEWAY_SERVICE_CLASS = ".OwnerTestLiveKitRfGatewayService"

    private val mutableState = MutableStateFlow(OwnerTestVoiceState())
    val state: StateFlow<OwnerTestVoiceState> = mutableState.asStateFlow()

    fun startPhone(context: Context, talkgroupId: Int) {
        startService(context, PHONE_SERVICE_CLASS, ACTION_CONNECT, talkgroupId)
    }

    fun startGateway(context: Context, talkgroupId: Int) {
        startService(context, GATEWAY_SERVICE_CLASS, ACTION_CONNECT, talkgroupId)
    }

    fun selectPhoneTalkgroup(context: Context, talkgroupId: Int) {
        startService(context, PHONE_SERVICE_CLASS, ACTION_SELECT_TALKGROUP, talkgroupId)
    }

    fun selectGatewayTalkgroup(context: Context, talkgroupId: Int) {
        startService(context, GATEWAY_SERVICE_CLASS, ACTION_SELECT_TALKGROUP, talkgroupId)
    }

    fun pressPhonePtt(context: Context) = sendPhoneCommand(context, ACTION_PTT_DOWN)

    fun releasePhonePtt(context: Context) = sendPhoneCommand(context, ACTION_PTT_UP)

    fun stopPhone(context: Context) = sendPhoneCommand(context, ACTION_STOP)

    internal fun publish(next: OwnerTestVoiceState) {
        // Replaces the whole state without reading the current value; use update when the new
        // state depends on it.
        mutableState.value = next.copy(changedAt = Instant.now())
    }

    internal fun update(transform: (OwnerTestVoiceState) -> OwnerTestVoiceState) {
        // The new value is built from the current one and stamped with a fresh changedAt.
        mutableState.value = transform(mutableState.value).copy(changedAt = Instant.now())
    }

    private fun sendPhoneCommand(context: Context, action: String) {
        startService(context, PHONE_SERVICE_CLASS, action, null)
    }

    private fun startService(
        context: Context,
        className: String,
        action: String,
        talkgroupId: Int?
    ) {
        val intent = Intent()
            .setClassName(context.packageName, context.packageName + className)
            .setAction(action)
        // A null ID adds no extra; an out-of-range ID such as 0 throws IllegalArgumentException
        // before any service is started.
        talkgroupId?.let { id ->
            require(id in OWNER_TEST_TALKGROUP_ID_RANGE)
            intent.putExtra(EXTRA_TALKGROUP_ID, id)
        }
        // A service started this way must call startForeground promptly on Android versions that
        // require it.
        ContextCompat.startForegroundService(context, intent)
    }
}
