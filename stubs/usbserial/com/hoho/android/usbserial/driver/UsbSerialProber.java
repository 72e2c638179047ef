// Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial), which no
// registry serves: only the members this app calls, written from its callers. It finds the
// CDC-ACM serial ports among the devices that Android's UsbManager lists.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Every attached device with at least one CDC data interface, each as a driver. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            CdcAcmSerialDriver driver = new CdcAcmSerialDriver(device);
            if (!driver.getPorts().isEmpty()) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    private static final class CdcAcmSerialDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports = new ArrayList<>();

        CdcAcmSerialDriver(UsbDevice device) {
            this.device = device;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    ports.add(new CdcAcmSerialPort(device, i));
                }
            }
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }
}
