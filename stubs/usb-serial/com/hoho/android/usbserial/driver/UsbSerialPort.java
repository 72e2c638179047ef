// Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial), which no
// registry serves: only the members this app calls, written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;

/** One serial port of a USB serial device. */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    /** The bulk IN endpoint that read() takes packets from. */
    UsbEndpoint getReadEndpoint();

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads into dest, waiting at most timeoutMillis (0: no limit); returns the count read. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
