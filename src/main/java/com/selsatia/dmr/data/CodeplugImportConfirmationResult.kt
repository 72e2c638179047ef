/*
 * Lists the possible outcomes of confirming a codeplug import.
 */
package com.selsatia.dmr.data

enum class CodeplugImportConfirmationResult {
    IMPORTED,
    PREVIEW_REFRESHED,
    RADIO_ACTIVE,
    FAILED,
    BUSY
}
