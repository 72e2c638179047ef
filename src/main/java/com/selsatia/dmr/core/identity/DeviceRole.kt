/*
 * Enumerates three device roles: user, field relay and gateway.
 */
package com.selsatia.dmr.core.identity

enum class DeviceRole { USER, FIELD_RELAY, GATEWAY }
