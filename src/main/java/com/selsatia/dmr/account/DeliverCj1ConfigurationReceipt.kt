/*
 * Passes a receipt's outcome and note to the signed-configuration acknowledgement call and returns
 * its result unchanged.
 */
package com.selsatia.dmr.account

internal suspend fun AccountRepository.deliverCj1ConfigurationReceipt(receiptId: String, outcome: Cj1ConfigurationReceiptOutcome, note: String): Result<Cj1ConfigurationReceipt> = acknowledgeCj1SignedConfiguration(receiptId, outcome, note)
