// Stand-in for the TCL signage SDK (com.tclsy.extmanager), which Maven does not serve.
package com.tclsy.extmanager.power;

/**
 * The vendor's power service is absent here, so reboot answers unsupported.
 */
public class TPowerManager {
    private static final TPowerManager INSTANCE = new TPowerManager();

    public static TPowerManager getInstance() {
        return INSTANCE;
    }

    public void reboot() {
        throw new UnsupportedOperationException("TCL power service not present: reboot");
    }
}
