/*
 * Holds a key algorithm name paired with a curve name.
 */
package com.selsatia.dmr.core.identity

data class DeviceKeyBinding(val algorithm: String, val curve: String)
