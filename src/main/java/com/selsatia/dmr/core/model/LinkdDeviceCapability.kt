/*
 * Enumerates three device capability values: cellular, RF and physical PTT.
 */
package com.selsatia.dmr.core.model

enum class LinkdDeviceCapability { CELLULAR, RF, PHYSICAL_PTT }
