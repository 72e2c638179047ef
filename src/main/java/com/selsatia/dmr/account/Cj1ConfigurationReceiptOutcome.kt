/*
 * The two receipt outcomes; only APPLIED receipts carry an applied config version.
 */
package com.selsatia.dmr.account

enum class Cj1ConfigurationReceiptOutcome {
    APPLIED,
    REJECTED
}
