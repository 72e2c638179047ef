// Stand-in for usb-serial-for-android's UsbSerialDriver (com.hoho.android.usbserial), which no
// registry serves: only the members this app calls, written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.List;

/** A USB device and the serial ports it exposes. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
