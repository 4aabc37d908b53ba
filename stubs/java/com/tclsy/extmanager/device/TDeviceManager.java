// Stand-in for the TCL signage SDK (com.tclsy.extmanager), which Maven does not serve.
package com.tclsy.extmanager.device;

/**
 * The vendor's device service is absent here, so every call answers unsupported.
 */
public class TDeviceManager {
    private static final TDeviceManager INSTANCE = new TDeviceManager();

    public static TDeviceManager getInstance() {
        return INSTANCE;
    }

    public void setVolume(int volume) {
        throw unsupported("setVolume");
    }

    public void setADBEnable(boolean enable) {
        throw unsupported("setADBEnable");
    }

    public void setBootApp(String packageName) {
        throw unsupported("setBootApp");
    }

    public String getBootApp() {
        throw unsupported("getBootApp");
    }

    public boolean screenShot(String path, int x, int y, int width, int height, int outWidth, int outHeight) {
        throw unsupported("screenShot");
    }

    private static UnsupportedOperationException unsupported(String call) {
        return new UnsupportedOperationException("TCL device service not present: " + call);
    }
}
