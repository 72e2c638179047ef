/*
 * Powers the hardware through sysfs writes in a fixed order. powerUp writes 0 to the control path,
 * 1 to the power path, then 1 to the control path; powerDown writes 4 to control, then cuts power.
 */
package com.selsatia.dmr.radio.cj1

class Cj1UartPowerControllerImpl(
    private val writer: Cj1SysfsWriter,
) : Cj1UartPowerController {
    override fun powerUp() {
        writer.write(AUCTUS_CONTROL_PATH, "0")
        writer.write(DMR_POWER_PATH, "1")
        writer.write(AUCTUS_CONTROL_PATH, "1")
    }

    override fun powerDown() {
        writer.write(AUCTUS_CONTROL_PATH, "4")
        writer.write(DMR_POWER_PATH, "0")
    }

    companion object {
        const val AUCTUS_CONTROL_PATH = "/sys/bus/platform/drivers/dmr_gpio/auctusctl"
        const val DMR_POWER_PATH = "/sys/bus/platform/drivers/dmr_gpio/dmr_pwr"
    }
}
