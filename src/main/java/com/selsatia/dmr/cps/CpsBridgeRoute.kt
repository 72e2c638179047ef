package com.selsatia.dmr.cps

/** A CPS bridge URI path, as CpsBridgeContract.route reads it. */
sealed interface CpsBridgeRoute {
    /** v1/codeplug */
    data object Codeplug : CpsBridgeRoute

    /** v1/import/<token> */
    data class Import(val token: String) : CpsBridgeRoute

    /** v1/transaction/<token>/codeplug */
    data class TransactionCodeplug(val token: String) : CpsBridgeRoute

    data object Unsupported : CpsBridgeRoute
}
