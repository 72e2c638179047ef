package com.selsatia.dmr.account

import android.content.Context
import com.selsatia.dmr.radio.cj1.Cj1IncomingRfArchiveSink
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Archives received CJ-1 RF audio (8 kHz mono PCM) to the owner's selected account talkgroup,
 * through the same PCM sink as incoming cellular audio. Its recording notification has its own
 * id, so ending one archive leaves the other's notice up. Nothing is archived while the account
 * gives no owner archive context.
 */
internal class AndroidAccountIncomingRfArchiveSink(
    context: Context,
    private val account: AccountRepository,
    private val uploader: AccountIncomingArchiveUploader,
) : Cj1IncomingRfArchiveSink {
    private val indicator = NotificationAccountIncomingArchiveIndicator(context.applicationContext, RF_NOTIFICATION_ID)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var sink: AccountIncomingArchivePcmSink? = null

    override fun onReceiveStarted() {
        val owner = account.ownerIncomingArchiveContext() ?: return
        sink?.close()
        sink = AccountIncomingArchivePcmSink(
            sessionToken = owner.bearerToken,
            authorizationLeaseId = owner.deviceId,
            talkgroupId = owner.talkgroupId,
            receiverDeviceId = owner.deviceId,
            senderParticipantIdentity = owner.userId,
            rfSource = true,
            // The limits the account server grants for incoming archives.
            policy = AccountIncomingArchiveAuthorization(true, 60_000L, 11_520_000),
            indicator = indicator,
            scope = scope,
            uploader = uploader,
        )
    }

    override fun onReceivePcm(frame: ByteArray) {
        sink?.onData(ByteBuffer.wrap(frame), 16, 8_000, 1, frame.size / 2, System.currentTimeMillis())
    }

    override fun onReceiveMetadata(sourceId: Int?, targetId: Int?) {
        runCatching { sink?.updateRfMetadata(sourceId, targetId) }
    }

    override fun onReceiveEnded() {
        sink?.close()
        sink = null
    }

    private companion object {
        const val RF_NOTIFICATION_ID = 4_202
    }
}
