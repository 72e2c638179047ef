package com.selsatia.dmr

import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

private const val ASCII_CASE_OFFSET = 32
private const val EMMC_CID_HEX_BYTES = 32
private const val MAX_CID_FILE_BYTES = 96
private const val SHA256_BYTES = 32

/**
 * Decides whether the CJ-1UV may use the ARC4 profile.
 *
 * Authorization requires an enabled owner-test or public beta build, a
 * confirmed selector readback of 1, the CJ_1UV device model and the exact
 * module firmware build. Owner-test builds additionally compare the supplied
 * `actualBindingSha256` against the expected binding hash; public beta builds
 * rely on the platform check instead and never report a checked binding.
 *
 * `actualBindingSha256` is zeroed on every path.
 */
internal fun decideOwnerTestCj1Arc4Authorization(
    ownerTestFieldBuild: Boolean,
    arc4OwnerTestBuild: Boolean,
    selectorReadbackConfirmed: Boolean,
    selectorReadbackValue: Int,
    deviceModel: String,
    expectedBindingSha256Hex: String,
    actualBindingSha256: ByteArray?,
    moduleFirmware: String?,
    publicBetaBuild: Boolean = false,
    publicBetaPlatformAuthorized: Boolean = false,
): OwnerTestCj1Arc4AuthorizationDecision {
    fun denied(
        reason: OwnerTestCj1Arc4AuthorizationReason,
        bindingChecked: Boolean = false,
    ): OwnerTestCj1Arc4AuthorizationDecision = OwnerTestCj1Arc4AuthorizationDecision(
        authorized = false,
        deviceBindingChecked = bindingChecked,
        reason = reason,
    )

    // A field build must be either an ARC4 owner-test build or a public beta
    // build; public beta never treats Build fields as a hardware key binding.
    if (!ownerTestFieldBuild || (!arc4OwnerTestBuild && !publicBetaBuild)) {
        actualBindingSha256?.fill(0)
        return denied(OwnerTestCj1Arc4AuthorizationReason.BUILD_DISABLED)
    }

    if (!selectorReadbackConfirmed) {
        actualBindingSha256?.fill(0)
        return denied(OwnerTestCj1Arc4AuthorizationReason.SELECTOR_READBACK_NOT_CONFIRMED)
    }
    if (selectorReadbackValue != 1) {
        actualBindingSha256?.fill(0)
        return denied(OwnerTestCj1Arc4AuthorizationReason.SELECTOR_READBACK_WRONG_VALUE)
    }

    if (deviceModel != "CJ_1UV") {
        actualBindingSha256?.fill(0)
        return denied(OwnerTestCj1Arc4AuthorizationReason.DEVICE_MODEL_MISMATCH)
    }

    // The supplied binding is wiped unused, because public beta relies on the platform check
    // alone.
    if (publicBetaBuild) {
        actualBindingSha256?.fill(0)
        if (!publicBetaPlatformAuthorized) {
            return denied(OwnerTestCj1Arc4AuthorizationReason.DEVICE_MODEL_MISMATCH)
        }
        return when (moduleFirmware) {
            null -> denied(OwnerTestCj1Arc4AuthorizationReason.MODULE_NOT_CONNECTED)
            "DMR003N.UV4P.V012" -> OwnerTestCj1Arc4AuthorizationDecision(
                authorized = true,
                deviceBindingChecked = false,
                reason = OwnerTestCj1Arc4AuthorizationReason.PUBLIC_BETA_AUTHORIZED,
            )
            else -> denied(OwnerTestCj1Arc4AuthorizationReason.MODULE_FIRMWARE_MISMATCH)
        }
    }

    // Only uppercase hex passes, so a lowercase expected hash is denied as a missing receipt.
    if (!Regex("[A-F0-9]{64}").matches(expectedBindingSha256Hex)) {
        actualBindingSha256?.fill(0)
        return denied(OwnerTestCj1Arc4AuthorizationReason.DEVICE_RECEIPT_MISSING)
    }
    val expectedBinding = decodeCanonicalOwnerTestSha256OrNull(expectedBindingSha256Hex)
    if (expectedBinding == null) {
        actualBindingSha256?.fill(0)
        return denied(OwnerTestCj1Arc4AuthorizationReason.DEVICE_RECEIPT_MISSING)
    }
    // The result is captured before the finally wipes both arrays, and the wipe still runs if the
    // comparison throws.
    val bindingMatches = try {
        actualBindingSha256 != null &&
            actualBindingSha256.size == SHA256_BYTES &&
            MessageDigest.isEqual(expectedBinding, actualBindingSha256)
    } finally {
        expectedBinding.fill(0)
        actualBindingSha256?.fill(0)
    }
    // Filling with zeros keeps the array and its size, so this check still tells a missing or
    // wrong-length binding apart.
    if (actualBindingSha256 == null || actualBindingSha256.size != SHA256_BYTES) {
        return denied(OwnerTestCj1Arc4AuthorizationReason.DEVICE_BINDING_UNAVAILABLE)
    }
    if (!bindingMatches) {
        return denied(OwnerTestCj1Arc4AuthorizationReason.DEVICE_BINDING_MISMATCH)
    }
    return when (moduleFirmware) {
        // The binding hash matched, so these firmware denials report it as checked.
        null -> denied(OwnerTestCj1Arc4AuthorizationReason.MODULE_NOT_CONNECTED, bindingChecked = true)
        "DMR003N.UV4P.V012" -> OwnerTestCj1Arc4AuthorizationDecision(
            authorized = true,
            deviceBindingChecked = true,
            reason = OwnerTestCj1Arc4AuthorizationReason.AUTHORIZED,
        )
        else -> denied(OwnerTestCj1Arc4AuthorizationReason.MODULE_FIRMWARE_MISMATCH, bindingChecked = true)
    }
}

/**
 * True only on the exact CJ-1UV platform build identity expected for the
 * public beta.
 */
fun exactPublicBetaCj1PlatformMatches(): Boolean =
    Build.MANUFACTURER == "ComJoTRadios" &&
        Build.MODEL == "CJ_1UV" &&
        Build.DEVICE == "CJ_1UV" &&
        Build.PRODUCT == "CJ_1UV" &&
        Build.VERSION.RELEASE == "14" &&
        Build.VERSION.SDK_INT == 34 &&
        Build.BOARD == "k65v1_64_bsp" &&
        Build.HARDWARE == "mt6765" &&
        Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a" &&
        Build.FINGERPRINT == "MAZE_SPEED/Q99/Q99:12/SP1A.210812.016/1710733564:user/release-keys"

/**
 * SHA-256 of the eMMC CID file as lowercase ASCII hex with surrounding
 * whitespace trimmed. The raw ASCII is hashed, not decoded bytes. Returns null
 * when the file cannot be read, is too long or is not exactly 32 hex
 * characters. The read buffer is wiped afterwards.
 */
internal fun readLowercaseEmmcCidSha256(file: File): ByteArray? {
    // 96 bytes leaves room for the 32 hex characters plus surrounding whitespace.
    val bytes = ByteArray(MAX_CID_FILE_BYTES)
    return try {
        var size = 0
        FileInputStream(file).use { input ->
            while (size < bytes.size) {
                val count = input.read(bytes, size, bytes.size - size)
                if (count < 0) break
                size += count
            }
            // A full 96-byte buffer with one more readable byte means the file is too long, so it
            // is rejected rather than hashed truncated.
            if (size == bytes.size && input.read() >= 0) return null
        }
        // Trailing whitespace is trimmed first; leading whitespace is then skipped by moving start
        // instead of shifting the bytes.
        while (size > 0 && bytes[size - 1].toInt().toChar().isWhitespace()) size--
        var start = 0
        while (start < size && bytes[start].toInt().toChar().isWhitespace()) start++
        if (size - start != EMMC_CID_HEX_BYTES) return null
        for (i in start until size) {
            val value = bytes[i].toInt() and 0xFF
            when {
                value in '0'.code..'9'.code -> Unit
                value in 'a'.code..'f'.code -> Unit
                // Uppercase hex is folded to lowercase in place, e.g. 'A' (65) + 32 = 'a' (97), so
                // both spellings of a CID give the same hash.
                value in 'A'.code..'F'.code -> bytes[i] = (value + ASCII_CASE_OFFSET).toByte()
                else -> return null
            }
        }
        // Hashes the 32 trimmed ASCII characters themselves, not the 16 bytes they would decode
        // to.
        MessageDigest.getInstance("SHA-256").apply { update(bytes, start, size - start) }.digest()
    } catch (_: Exception) {
        null
    } finally {
        bytes.fill(0)
    }
}

fun decodeCanonicalOwnerTestSha256OrNull(hex: String): ByteArray? {
    if (!Regex("[A-F0-9]{64}").matches(hex)) return null
    // 64 hex characters decode to 32 bytes, two digits per byte, high digit first.
    val out = ByteArray(hex.length / 2)
    for (i in out.indices) {
        val high = Character.digit(hex[i * 2], 16)
        val low = Character.digit(hex[i * 2 + 1], 16)
        out[i] = ((high shl 4) or low).toByte()
    }
    return out
}
