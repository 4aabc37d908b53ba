// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not served by the registry.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * The Prolific PL2303 ids; the library's other chip families are left out of this stand-in.
     */
    public static ProbeTable getDefaultProbeTable() {
        ProbeTable table = new ProbeTable();
        table.addProduct(0x067B, 0x2303, ProlificSerialDriver.class);
        return table;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass != null) {
                try {
                    result.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("cannot create driver " + driverClass, e);
                }
            }
        }
        return result;
    }
}
