// Part of the stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry
// serves: a CDC-ACM port driven through Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

/**
 * Stub CDC-ACM port: open() claims the data interface and keeps its bulk endpoint pair, which
 * read() and write() use, and close() releases it.
 */
final class CdcAcmSerialPort implements UsbSerialPort {
    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final int dataInterfaceIndex;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    CdcAcmSerialPort(UsbDevice device, int dataInterfaceIndex) {
        this.device = device;
        this.dataInterfaceIndex = dataInterfaceIndex;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Port already open");
        }
        UsbInterface data = device.getInterface(dataInterfaceIndex);
        if (!connection.claimInterface(data, true)) {
            throw new IOException("Could not claim the data interface");
        }
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint endpoint = data.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            connection.releaseInterface(data);
            throw new IOException("The data interface has no bulk endpoint pair");
        }
        this.connection = connection;
        this.dataInterface = data;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Unlike the library, which sends code 1 for 1.5 stop bits and throws
        // IllegalArgumentException on stop-bit, data-bit or parity values it does not know, this
        // stub sends code 2 for any value but STOPBITS_1 and checks no argument.
        UsbDeviceConnection open = requireOpen();
        // Line coding: baud rate (4 bytes, little-endian), stop bits (0 = 1 bit), parity, data bits.
        byte[] lineCoding = {
            (byte) baudRate, (byte) (baudRate >>> 8), (byte) (baudRate >>> 16), (byte) (baudRate >>> 24),
            (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits,
        };
        int controlInterface = Math.max(0, dataInterfaceIndex - 1);
        int sent = open.controlTransfer(
            SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface, lineCoding, lineCoding.length, 5000);
        if (sent < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int count = requireOpen().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(count, 0);
    }

    @Override
    public void write(byte[] src, int timeoutMillis) throws IOException {
        int offset = 0;
        while (offset < src.length) {
            int count = requireOpen().bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMillis);
            if (count <= 0) {
                throw new IOException("USB write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += count;
        }
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection open = requireOpen();
        open.releaseInterface(dataInterface);
        open.close();
        connection = null;
    }

    private UsbDeviceConnection requireOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        return connection;
    }
}
