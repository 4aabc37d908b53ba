/*
 * Classifies the running platform once, when the class loads, from the os.name and java.vendor
 * system properties, and stores the result in static fields that the getters only read. On Android
 * it also reads the SDK level and a ChromeOS flag by reflection on android.os.Build, so no Android
 * classes are needed to compile or run elsewhere. The static block must set OS_FAMILY before
 * calling isAndroid(), which only compares that field.
 */
package com.evbetia.util;

import com.evbetia.player.app.conf.AppContext;

import org.apache.commons.lang3.StringUtils;

public class OsUtil {
    /**
     * An absent or empty os.name becomes "unknown", which matches none of the family checks and
     * yields Unknown.
     */
    public static final String OS_NAME = StringUtils.isEmpty(System.getProperty("os.name")) ? "unknown" : System.getProperty("os.name");

    public static enum OsFamily {
        Win,
        Mac,
        Linux,
        Android,
        Unix, // AIX,...
        Solaris,
        Unknown
    };

    public static OsFamily OS_FAMILY;

    public static boolean isChromeOS = false;
    public static int androidSdkInt = 0;

    static {
        String javaVendor = System.getProperty("java.vendor");
        if (StringUtils.isEmpty(javaVendor)) {
            javaVendor = "unknown";
        }
        // The checks run in order and the first substring match wins, so a name containing "win"
        // becomes Win even if it also matches a later test.
        String osName = OS_NAME.toLowerCase();
        if (osName.contains("win")) {
            OS_FAMILY = OsFamily.Win;
        } else if (osName.contains("mac")) {
            OS_FAMILY = OsFamily.Mac;
        } else if (javaVendor.contains("Android")) {
            OS_FAMILY = OsFamily.Android;
        } else if (osName.contains("nux")) {
            // Android reports a Linux os.name, so a Linux match counts as Android when the vendor
            // says so or android.os.Build can be loaded.
            OS_FAMILY = checkAndroid(javaVendor) ? OsFamily.Android : OsFamily.Linux;
        } else if (osName.contains("nix") || osName.contains("aix")) {
            OS_FAMILY = OsFamily.Unix;
        } else if (osName.contains("sunos")) {
            OS_FAMILY = OsFamily.Solaris;
        } else {
            OS_FAMILY = OsFamily.Unknown;
        }

        //from now we could use methods
        if (isAndroid()) {
            isChromeOS = checkChromeOS();
            androidSdkInt = checkAndroidSdkInt();
        } else {
            androidSdkInt = 0;
            isChromeOS = false;
        }
    }

    public static boolean checkAndroid(String javaVendor) {
        boolean result = javaVendor.contains("Android");
        if (!result) {
            try {
                Class.forName("android.os.Build");
                result = true;
            } catch (ClassNotFoundException e) {
                result = false;
            }
        }
        return result;
    }

    public static int checkAndroidSdkInt() {
        try {
            Class<?> version = Class.forName("android.os.Build$VERSION");
            java.lang.reflect.Field field = version.getField("SDK_INT");
            return field.getInt(null);
        } catch (Throwable e) {
            // Any failure, including a runtime without Android classes, is logged and gives 0.
            AppContext.logger().warn(OsUtil.class, "can't reflect android version", e);
            return 0;
        }
    }

    /**
     * be sure you working on android it makes sense only on android based systems
     *
     * @return android sdk api level
     * see <a href="https://developer.android.com/studio/releases/platforms.html">https://developer.android.com/studio/releases/platforms.html</a>
     */
    public static int getAndroidSdkInt() {
        return androidSdkInt;
    }

    /**
     * @param sdkInt as specified in <a href="https://developer.android.com/studio/releases/platforms.html">https://developer.android.com/studio/releases/platforms.html</a>
     * @return true if android and its sdk level is below <code>sdkInt</code>
     */
    public static boolean isAndroidAndBelow(int sdkInt) {
        // The comparison is strict: with SDK 21, isAndroidAndBelow(23) is true and
        // isAndroidAndBelow(21) is false. If the level could not be read it is 0, so any positive
        // argument returns true on Android.
        return isAndroid() && getAndroidSdkInt() < sdkInt;
    }

    public static boolean checkChromeOS() {
        boolean result = false;
        try {
            Class<?> buildClass = Class.forName("android.os.Build");
            String manufacturer = (String) buildClass.getField("MANUFACTURER").get(null);
            String brand = (String) buildClass.getField("BRAND").get(null);
            // A null MANUFACTURER or BRAND throws inside the try and leaves the result false; the
            // match is case-sensitive.
            result = manufacturer.contains("chromium") || brand.contains("chromium");
        } catch (Exception ignore) {}

        return result;
    }

    public static String getOsName() {
        return OS_NAME;
    }

    public static OsFamily getOsFamily() {
        return OS_FAMILY;
    }

    public static boolean isWindows() {
        return OS_FAMILY == OsFamily.Win;
    }

    public static boolean isAndroid() {
        return OS_FAMILY == OsFamily.Android;
    }

    public static boolean isChromeOS() {
        return isChromeOS;
    }
}
