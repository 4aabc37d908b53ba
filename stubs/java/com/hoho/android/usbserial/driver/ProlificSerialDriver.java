// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not served by the registry.
// The port talks to the chip's bulk endpoints and sets the line coding with the CDC request the
// PL2303 accepts; the vendor start-up sequence of the real driver is not reproduced.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ProlificSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port;

    public ProlificSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new ProlificSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class ProlificSerialPort implements UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int USB_RT_CLASS_INTERFACE_OUT = 0x21;

        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("no connection");
            }
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("cannot claim interface");
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                connection.releaseInterface(usbInterface);
                throw new IOException("no bulk endpoints");
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // A stop-bits value other than 1, such as the library's one-and-a-half setting, is
            // sent here as code 2 (two stop bits), where the library sends 1 for one and a half.
            byte[] lineCoding = {
                    (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                    (byte) (stopBits == 1 ? 0 : 2), (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(USB_RT_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("setting line coding failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            int read = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            return Math.max(read, 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
                throw new IOException("write failed");
            }
        }

        @Override
        public void close() throws IOException {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }
    }
}
