/*
 * Tests three rules of the root radio screen. A transmit-timeout warning persists across unrelated
 * events and clears when transmit ends. A codeplug may be replaced only with the service stopped
 * and the radio disconnected. Only non-system keys can be mapped to physical PTT, and a mapping
 * needs a non-blank persisted device value.
 */
package com.selsatia.dmr

import android.view.KeyEvent
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RootRadioRulesTest {

    @Test
    fun transmitTimeoutWarningIsHeldUntilTheTransmitEnds() {
        val warned = reduceTxTimeoutWarning(
            null,
            RadioEvent(RadioEventType.TX_TIMEOUT_WARNING, message = "Transmit timeout in 5 seconds."),
        )
        assertEquals("Transmit timeout in 5 seconds.", warned)
        // A channel change is unrelated to transmit, so the reducer returns the held warning
        // unchanged.
        assertEquals(warned, reduceTxTimeoutWarning(warned, RadioEvent(RadioEventType.CHANNEL_CHANGED)))
        assertNull(reduceTxTimeoutWarning(warned, RadioEvent(RadioEventType.TX_ENDED)))
    }

    @Test
    fun codeplugIsReplacedOnlyWithTheServiceStoppedAndNoLink() {
        assertTrue(codeplugReplacementAllowed(RadioState(), serviceRunning = false))
        assertFalse(codeplugReplacementAllowed(RadioState(), serviceRunning = true))
        // Even with the service stopped, a connected link blocks replacement, so both conditions
        // are required.
        assertFalse(codeplugReplacementAllowed(RadioState(connection = ConnectionState.CONNECTED), serviceRunning = false))
    }

    @Test
    fun systemKeysCannotBecomePhysicalPtt() {
        assertTrue(isCalibratablePhysicalPttKey(KeyEvent.KEYCODE_F1))
        assertFalse(isCalibratablePhysicalPttKey(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(isCalibratablePhysicalPttKey(KeyEvent.KEYCODE_BACK))
        // A blank persisted device value gives no mapping, even for a key that can be calibrated.
        assertNull(physicalPttMappingFromPersistedValues(KeyEvent.KEYCODE_F1, " "))
        // A non-blank device value gives a mapping that keeps the key code as persisted.
        assertEquals(KeyEvent.KEYCODE_F1, physicalPttMappingFromPersistedValues(KeyEvent.KEYCODE_F1, "dev")?.keyCode)
    }
}
