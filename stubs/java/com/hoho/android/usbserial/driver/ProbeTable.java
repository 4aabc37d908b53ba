// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not served by the registry.
package com.hoho.android.usbserial.driver;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeTable {

    final Map<String, Class<? extends UsbSerialDriver>> drivers = new LinkedHashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    /**
     * Package-private and keyed by ids, unlike the library's public findDriver, which takes a
     * UsbDevice.
     */
    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(vendorId + ":" + productId);
    }
}
