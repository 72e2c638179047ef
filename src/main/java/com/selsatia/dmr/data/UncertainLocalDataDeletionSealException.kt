/*
 * An IllegalStateException that carries a fixed message code and wraps the cause it is given.
 */
package com.selsatia.dmr.data

class UncertainLocalDataDeletionSealException(cause: Throwable) :
    IllegalStateException("LOCAL_DATA_DELETION_SEAL_UNCERTAIN", cause)
