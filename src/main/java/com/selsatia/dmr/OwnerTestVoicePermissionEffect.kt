/*
 * Takes talkgroup, microphone permission, phone mode, context, requested flag and radio state, but
 * returns at once: it never calls the request callback and never writes the requested flag.
 */
package com.selsatia.dmr

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selsatia.dmr.core.model.RadioState

internal suspend fun ownerTestVoicePermissionEffect(
    selectedTalkgroupId: Int?,
    microphoneGranted: Boolean,
    requestOwnerTestVoicePermissions: () -> Unit,
    ownerTestPhoneMode: Boolean,
    context: Context,
    ownerTestVoicePermissionRequested: MutableState<Boolean>,
    hardwareState: State<RadioState>
) {
    // The captured state is not acted on.
}
