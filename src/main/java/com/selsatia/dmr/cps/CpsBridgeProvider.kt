package com.selsatia.dmr.cps

/** Uppercase code before the first ':' of the message, otherwise a code derived from the exception type. */
internal fun Throwable.safeCpsErrorCode(): String {
    // "ROLLBACK_EXPIRED: at 12" gives "ROLLBACK_EXPIRED"; a null or colon-less message is tested
    // whole.
    val prefix = (message ?: "").substringBefore(':').trim()
    return when {
        // A coded prefix wins over the exception type. Lowercase text or fewer than 3 characters
        // does not count as a code.
        prefix.matches(Regex("[A-Z0-9_]{3,64}")) -> prefix
        // Type checks apply in this order, so the first matching branch decides the code.
        this is CpsImportTooLargeException -> "IMPORT_TOO_LARGE"
        this is IllegalArgumentException -> "IMPORT_INVALID"
        this is IllegalStateException -> "IMPORT_FAILED"
        else -> "CPS_OPERATION_FAILED"
    }
}

/** Fixed text for known codes; any other message is passed through safeStatusMessage. */
internal fun Throwable.safeCpsErrorMessage(): String =
    when (safeCpsErrorCode()) {
        "IMPORT_EMPTY" -> "The import is empty."
        "IMPORT_TOO_LARGE" -> "The import is larger than 5 MB."
        "RADIO_ACTIVE" -> "Disconnect and fully stop the radio before committing a codeplug."
        "RADIO_STOPPING" -> "The Link'd radio service is stopping safely for CPS programming."
        "ROLLBACK_NOT_AVAILABLE" -> "No rollback is available for this import token."
        "ROLLBACK_EXPIRED" -> "The rollback window for this import has expired."
        "ROLLBACK_STATE_CHANGED" ->
            "The codeplug changed after this commit, so rollback was blocked without mutation."
        "ROLLBACK_CLOCK_INVALID" -> "The rollback receipt clock is invalid."
        "ROLLBACK_VERIFY_FAILED" -> "The restored codeplug could not be verified."
        "INVALID_TOKEN" -> "The import token is invalid."
        "IMPORT_NOT_FOUND" -> "The staged import was not found."
        "IMPORT_NOT_READY" -> "The import is not ready."
        "IMPORT_NOT_RECEIVING" -> "The import is not ready."
        else -> {
            // Sanitized exception message, or a generic fallback when nothing is left.
            val detail = safeStatusMessage(message ?: "")
            // If sanitizing leaves nothing, a fixed generic message is used instead.
            detail.ifBlank { "The CPS operation could not be completed." }
        }
    }
