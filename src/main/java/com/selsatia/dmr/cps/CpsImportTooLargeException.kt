/*
 * Rejection error for oversized imports, carrying the message IMPORT_TOO_LARGE.
 */
package com.selsatia.dmr.cps

internal class CpsImportTooLargeException :
    IllegalArgumentException("IMPORT_TOO_LARGE")
