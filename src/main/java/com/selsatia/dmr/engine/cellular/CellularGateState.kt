/*
 * The four states a cellular feature gate status can report.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularGateState { UNAVAILABLE, READY_TO_CONNECT, AVAILABLE, FAULT }
