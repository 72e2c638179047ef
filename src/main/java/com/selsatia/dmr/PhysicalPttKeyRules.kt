package com.selsatia.dmr

import android.view.KeyEvent
import com.selsatia.dmr.ptt.PhysicalPttKeyMapping

/** A stored mapping needs both its key code and a non-blank input-device descriptor. */
internal fun physicalPttMappingFromPersistedValues(keyCode: Int?, inputDeviceDescriptor: String?): PhysicalPttKeyMapping? =
    keyCode?.let { PhysicalPttKeyMapping.create(it, inputDeviceDescriptor) }

/** Navigation, volume, media, camera and call keys keep their Android meaning and cannot become PTT. */
internal fun isCalibratablePhysicalPttKey(keyCode: Int): Boolean =
    keyCode > KeyEvent.KEYCODE_UNKNOWN && keyCode !in RESERVED_KEY_CODES && !KeyEvent.isModifierKey(keyCode)

private val RESERVED_KEY_CODES = setOf(
    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_APP_SWITCH,
    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_SLEEP,
    KeyEvent.KEYCODE_WAKEUP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE,
    KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_FOCUS, KeyEvent.KEYCODE_CALL,
    KeyEvent.KEYCODE_ENDCALL, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
    KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
    KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_ASSIST, KeyEvent.KEYCODE_VOICE_ASSIST,
)
