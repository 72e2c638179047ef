/*
 * Builds one AccountIncomingArchivePcmSink per create call for incoming cellular audio. All sinks
 * made by one factory share the same recording notification and the same IO coroutine scope. The
 * indicator numbers each show call, so a hide carrying an older number leaves a newer notification
 * in place.
 */
package com.selsatia.dmr.account

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.selsatia.dmr.R
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import livekit.org.webrtc.AudioTrackSink

/** Archives incoming cellular audio while a notification tells the user it is being recorded. */
internal class AndroidAccountIncomingArchiveSinkFactory(
    context: Context,
    private val uploader: AccountIncomingArchiveUploader,
) : AccountIncomingArchiveSinkFactory {
    /**
     * The application context is used so the indicator does not hold on to a shorter-lived
     * context.
     */
    private val indicator = NotificationAccountIncomingArchiveIndicator(context.applicationContext)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope shared by every
     * sink. Nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * All arguments are passed straight to the sink. Creating a sink does not show or hide
     * anything by itself.
     */
    override fun create(
        sessionToken: String,
        authorizationLeaseId: String,
        talkgroupId: String,
        receiverDeviceId: String,
        senderParticipantIdentity: String,
        policy: AccountIncomingArchiveAuthorization,
    ): AudioTrackSink = AccountIncomingArchivePcmSink(
        sessionToken = sessionToken,
        authorizationLeaseId = authorizationLeaseId,
        talkgroupId = talkgroupId,
        receiverDeviceId = receiverDeviceId,
        senderParticipantIdentity = senderParticipantIdentity,
        policy = policy,
        indicator = indicator,
        scope = scope,
        uploader = uploader,
    )
}

/** One ongoing notification; show returns null when notifications are off, so nothing is recorded unseen. */
internal class NotificationAccountIncomingArchiveIndicator(
    private val context: Context,
    private val notificationId: Int = NOTIFICATION_ID,
) : AccountIncomingArchiveIndicator {
    /**
     * generation counts calls to show, and shown holds the number of the last posted notification.
     * Starting at 0, the first show returns 1.
     */
    private val generation = AtomicLong(0L)
    private val shown = AtomicLong(0L)

    override fun available(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    @Suppress("MissingPermission")
    override fun show(): Long? {
        // When notifications are disabled or the manager is missing, show returns null and posts
        // nothing.
        if (!available()) return null
        val manager = context.getSystemService(NotificationManager::class.java) ?: return null
        // The channel is created on every show. Low importance posts it without sound.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Incoming audio archive", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radio_notification)
            .setContentTitle("Recording incoming audio")
            .setContentText("Incoming cellular audio is archived for your talkgroup.")
            .setOngoing(true)
            .build()
        // Example: two shows return 1 and then 2. hide(1) then returns early because shown is 2,
        // while hide(2) or hide(null) cancels the notification.
        val current = generation.incrementAndGet()
        manager.notify(notificationId, notification)
        shown.set(current)
        return current
    }

    override fun hide(generation: Long?) {
        // A stale generation leaves a newer notification up.
        if (generation != null && shown.get() != generation) return
        // Cancelling uses only the fixed id, so it removes whatever notification this indicator
        // posted last.
        context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
    }

    private companion object {
        const val CHANNEL_ID = "incoming-audio-archive"
        /**
         * This is only the default id. An indicator built with a different id posts and cancels
         * its own separate notification.
         */
        const val NOTIFICATION_ID = 4_201
    }
}
