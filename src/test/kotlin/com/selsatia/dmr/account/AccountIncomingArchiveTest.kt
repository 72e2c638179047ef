/*
 * Checks that the RF incoming-archive sink and the cellular archive sink share one recording
 * notice without the RF sink taking it down when its own recording ends. The cellular sink comes
 * from AndroidAccountIncomingArchiveSinkFactory and is fed one frame first. The RF sink then runs
 * a full receive start, PCM, end sequence. After that, exactly one notification must still be
 * active.
 */
package com.selsatia.dmr.account

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountIncomingArchiveTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Uploads are a no-op returning Unit, so ending either archive sends nothing over the network.
     */
    private val uploader = object : AccountIncomingArchiveUploader {
        override suspend fun upload(sessionToken: String, authorizationLeaseId: String, archive: AccountIncomingArchive) = Unit
    }

    @Test
    fun anRfArchiveThatEndsLeavesTheCellularArchivesRecordingNoticeUp() {
        // Created with an authorization whose first argument is true; the factory is called before
        // any data arrives.
        val cellular = AndroidAccountIncomingArchiveSinkFactory(context, uploader)
            .create("token", "lease-1", "tg-1", "device-1", "sender-1", AccountIncomingArchiveAuthorization(true, 60_000L, 11_520_000))
        val account = proxy<AccountRepository> { AccountIncomingArchiveContext("token", "user-1", "device-1", "tg-1") }
        val rf = AndroidAccountIncomingRfArchiveSink(context, account, uploader)
        // The same all-zero 320-byte buffer feeds both sinks, so only the order of the calls
        // differs.
        val frame = ByteArray(320)
        cellular.onData(ByteBuffer.wrap(frame), 16, 8_000, 1, 160, 0L)
        rf.onReceiveStarted()
        rf.onReceivePcm(frame)
        rf.onReceiveEnded()
        // The single notification left is the cellular sink's, which is never ended in this test.
        assertEquals(1, context.getSystemService(NotificationManager::class.java)!!.activeNotifications.size)
    }
}
