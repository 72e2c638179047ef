package com.selsatia.dmr.engine.mesh

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class ProductionAndroidMeshLinkSession(
  private val identity: ProductionMeshDeviceIdentity,
  private val evidenceRegistry: LiveMeshEvidenceRegistry,
  private val audio: MeshLiveAudioEndpoint,
  private val nowMs: () -> Long,
  private val scope: CoroutineScope,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
  private val mutableSignals = MutableSharedFlow<MeshLinkSignal>(extraBufferCapacity = 64)
  private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
  @Volatile private var selectedChannel: MeshChannel? = null
  @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null
  private var activeInboundCall: MeshInboundCall? = null
  private var inboundLeaseJob: Job? = null

  private var activeTransmission: ActiveMeshTransmission? = null

  private suspend fun handleVoiceStart(frame: LiveMeshWireFrame, channel: MeshChannel) {
    val now = nowMs()
    val grant = decodeFloorGrant(frame.payload) ?: return
    val observed = observedFloorGrants[frame.origin.callId] ?: return
    val controller = controllerIdentity(channel) ?: return
    // A voice start opens a call only when no call is active in either direction. It must also
    // match the floor grant already observed for this call ID in its source, channel, controller
    // and credential. The grant must carry election term 1 and an unexpired lease.
    if (activeInboundCall != null ||
      activeTransmission != null ||
      !sameGrantWireFields(grant, observed) ||
      frame.origin.sourceNodeId != grant.sourceNodeId ||
      frame.origin.sourceRadioId != grant.sourceRadioId ||
      !grantMatchesChannel(grant, channel) ||
      grant.callId != frame.origin.callId ||
      grant.controllerNodeId != controller.nodeId ||
      grant.controllerCredentialFingerprint != controller.credentialFingerprint ||
      grant.electionTerm != 1L ||
      grant.leaseExpiresAt.toEpochMilli() <= now
    ) {
      return
    }
    // The registry's returned record becomes the active call, not the object built here.
    val inbound = evidenceRegistry.recordInboundCall(
      MeshInboundCall(
        callId = frame.origin.callId,
        channelId = channel.id,
        sourceNodeId = frame.origin.sourceNodeId,
        sourceRadioId = frame.origin.sourceRadioId,
        callType = frame.origin.callType,
        destinationTalkgroupId = frame.origin.destinationTalkgroupId,
        destinationRadioId = frame.origin.destinationRadioId,
        controllerNodeId = grant.controllerNodeId,
        electionTerm = grant.electionTerm,
        floorLeaseExpiresAt = grant.leaseExpiresAt,
        signatureVerified = true,
        replayStatus = "pending",
      ),
      "signed-voice-start-${frame.origin.messageId}",
    )
    activeInboundCall = inbound
    mutableSignals.emit(MeshLinkSignal.ReceiveStarted(inbound))
    // The path includes the origin node, so a three-entry path counts as two hops.
    refreshRoute(observedHopCount = frame.path.size - 1)
    // Any earlier lease watcher is cancelled so only one runs per call.
    inboundLeaseJob?.cancel()
    inboundLeaseJob = scope.launch { awaitInboundLease(inbound) }
  }

  private suspend fun handleVoicePacket(frame: LiveMeshWireFrame) {
    val inbound = activeInboundCall ?: return
    val now = nowMs()
    val observed = observedFloorGrants[inbound.callId] ?: return
    val selectedChannel = selectedChannel ?: return
    // Every packet re-checks the lease and the observed grant, so an expired lease or a changed
    // controller drops audio without ending the call.
    if (inbound.callId != frame.origin.callId ||
      inbound.sourceNodeId != frame.origin.sourceNodeId ||
      inbound.sourceRadioId != frame.origin.sourceRadioId ||
      inbound.floorLeaseExpiresAt.toEpochMilli() <= now ||
      observed.sourceNodeId != inbound.sourceNodeId ||
      observed.sourceRadioId != inbound.sourceRadioId ||
      observed.controllerNodeId != inbound.controllerNodeId ||
      observed.electionTerm != inbound.electionTerm ||
      !grantControllerIsCurrent(observed, selectedChannel, now)
    ) {
      return
    }
    // A missing cipher, undecodable payload or failed decrypt drops the packet silently.
    val encryptedPayload = decodeGroupPayload(frame.payload).getOrNull() ?: return
    val audioFrame: ByteArray? = groupCipher
      ?.decrypt(
        callId = inbound.callId,
        sourceNodeId = frame.origin.sourceNodeId,
        sourceRadioId = frame.origin.sourceRadioId,
        payload = encryptedPayload,
        nowMs = now,
      )
      ?.getOrNull()
    // The finally block wipes the buffers even when playback throws or the frame is skipped.
    try {
      // Only complete PCM frames are played.
      audioFrame?.takeIf { it.size == 640 }?.let { decoded ->
        audio.playPcmFrame(callId = inbound.callId, frame = decoded)
      }
    } finally {
      // Wipe decrypted audio and ciphertext from memory.
      audioFrame?.fill(0)
      encryptedPayload.nonce.fill(0)
      encryptedPayload.ciphertextAndTag.fill(0)
    }
  }

  private suspend fun handleVoiceEnd(frame: LiveMeshWireFrame) {
    val inbound = activeInboundCall ?: return
    if (inbound.callId != frame.origin.callId ||
      inbound.sourceNodeId != frame.origin.sourceNodeId ||
      inbound.sourceRadioId != frame.origin.sourceRadioId
    ) {
      return
    }
    finishInboundCall(inbound, "signed-live-end-${frame.origin.messageId}")
  }

  private suspend fun finishInboundCall(call: MeshInboundCall, evidenceId: String) {
    // A second finish for the same call returns here, so the receive end is recorded and signalled
    // once.
    if (activeInboundCall != call) return
    activeInboundCall = null
    // Don't cancel the lease job when it is the caller itself.
    if (inboundLeaseJob != coroutineContext[Job]) {
      inboundLeaseJob?.cancel()
    }
    inboundLeaseJob = null
    audio.stopReceive(call.callId)
    // Later packets with this call ID fail the grant lookup and are dropped.
    observedFloorGrants.remove(call.callId)
    val recorded = evidenceRegistry.recordReceiveEnd(
      callId = call.callId,
      channelId = call.channelId,
      jobCompletedAt = Instant.ofEpochMilli(nowMs() + 5000L),
      evidenceId = evidenceId,
    )
    mutableSignals.emit(MeshLinkSignal.ReceiveEnded(call.callId, call.channelId, recorded))
  }

}
