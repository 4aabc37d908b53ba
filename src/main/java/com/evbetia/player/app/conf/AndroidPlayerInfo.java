/*
 * Collects identity and environment facts about the Android device and the player app, and serves
 * them through IPlayerInfo. init must run first: it keeps both contexts, loads the stored ids and
 * names, and reads Build fields and the package version. Only in the main process does it also
 * derive a persistent player id (from the Wi-Fi MAC, else Android and telephony ids, else a
 * network address or a random UUID), build and store a default player name, probe OpenGL through
 * EGLInfo and log WebView details. The lazy getters read the preference store when init has not
 * filled a field, and getLicenseKey needs the appVal and wifiMacAddress that init sets.
 */
package com.evbetia.player.app.conf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.AndroidDeviceUtilsKt;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides some Android-specific info
 */
public class AndroidPlayerInfo extends Loggable implements IPlayerInfo {

    /**
     * Preference keys that keep the generated player id, installation id, default name and
     * user-set name across restarts; init and the lazy getters read them back.
     */
    public static final String PREF_PLAYER_ID           = "pi.playerId";
    public static final String PREF_INSTALLATION_ID     = "pi.installId";
    public static final String PREF_PLAYER_DEFAULT_NAME = "pi.defaultPlayerName";
    public static final String PREF_PLAYER_NAME         = "pi.playerName";

    // salt mixed into the hashes of generated player ids
    final static String pk = "lypTpkHYaHmql793";

    // these android devices return the same id (mac), but it's not actual
    // so let's ignore them and re-calculate new id
    private static final Set<String> BROKEN_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "w_737ae75c6a4898b1641ebd4f465e7ad3",
            "w_adcfd4cec40352e61d8da198b0e367aa",
            "w_608ff095591ea929c3f11352ffb6b524"
    )));

    // playerid has persistence
    String playerId;
    // player default name = installationId_network_name or random device number to start with
    String defaultPlayerName;
    // network name set by players
    String playerName;
    // installation id generate randomly if none assigned by player to distingush apps on single device
    String installationId;

    /**
     * Set by init from Build.MODEL; getDeviceName and getDeviceModel both return this value.
     */
    String deviceName;
    String deviceBrand;
    String osName;
    String osVersion;
    /**
     * Either "dev" or "prod", chosen in init from the debug flag and the package name.
     */
    String playerType;
    String playerVersion;
    /**
     * Package name without "com.", ".android.player" and ".player", e.g. "com.example.player"
     * becomes "example".
     */
    String playerBrand;
    boolean rooted;
    String systemInfo;
    /**
     * Written by the main-thread task in getUserAgentFromMainThread and read by the waiting
     * thread; it starts empty, so a wait that times out before any task has run returns "".
     */
    String userAgent = "";
    /**
     * Stays 1 until init calls fetchCpuCount.
     */
    int cpuCount = 1;
    /**
     * Null on ChromeOS, without Wi-Fi info, or when the reported address is one of the all-zero or
     * 02:00 placeholders.
     */
    String wifiMacAddress;
    String packageName;
    /**
     * Keeps its "unknown" strings if the EGL probe in init throws.
     */
    EGLInfo eglInfo = new EGLInfo();

    /**
     * Built by init from the env seed only in a non-ChromeOS main process, otherwise null;
     * getLicenseKey appends it to the salt.
     */
    String appVal;
    /**
     * Set to a fixed value by init; getLicenseKey consumes it four bits at a time.
     */
    int    appValData;

    @Override
    public String getPlayerId() {
        // Reads the store only while init has not set the id; returns null if nothing was ever
        // stored.
        if (null == playerId) {
            IPropertyStore preferences = AppContext.sharedStore().getEnvConf().getPreferences();
            playerId = getStoredPlayerId(preferences);
        }
        return playerId;
    }

    @Override
    public String getDefaultPlayerName() {
        if (null == defaultPlayerName) {
            IPropertyStore preferences = AppContext.sharedStore().getEnvConf().getPreferences();
            defaultPlayerName = getStoredDefaultPlayerName(preferences);
        }
        return defaultPlayerName;
    }

    @Override
    public String getPlayerName() {
        // storePlayerName never stores an empty string, so a null here means no user name and the
        // default name is returned instead.
        if (null == playerName) {
            IPropertyStore preferences = AppContext.sharedStore().getEnvConf().getPreferences();
            playerName = getStoredPlayerName(preferences);
        }
        return (null != playerName) ? playerName : getDefaultPlayerName();
    }

    @Override
    public void setPlayerName(String aPlayerName) {
        // Clearing the name removes the stored key and reruns init; rebuild reuses the contexts
        // from the last init call, so init must have run before.
        playerName = aPlayerName;
        storePlayerName(AppContext.getInstance().getSharedStore().getEnvConf().getPreferences(), playerName);
        if (null == aPlayerName || aPlayerName.isEmpty()) {
            rebuild();  // regenerate default player name in case network or hostname is changed
        }
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceBrand() {
        return deviceBrand;
    }

    @Override
    public String getDeviceModel() {
        return deviceName;
    }

    @Override
    public String getOsName() {
        return osName;
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public String getPlayerVersion() {
        return playerVersion;
    }

    @Override
    public String getPlayerBrand() {
        return playerBrand;
    }

    @Override
    public String getPlayerType() {
        return playerType;
    }
    @Override
    public boolean isRooted() {
        return rooted;
    }

    @Override
    public int getCpuCount() {
        return cpuCount;
    }

    @Override
    public GLInfo getGlInfo() {
        return eglInfo;
    }

    public void storeValue(IPropertyStore prefs, String key, String value) {
        // A null value removes the key, so a later getStoredValue returns null rather than a stale
        // string.
        if (null != value) {
            prefs.putString(key, value);
        } else {
            prefs.remove(key);
        }
    }
    public String getStoredValue(IPropertyStore prefs, String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public String getStoredPlayerId(IPropertyStore prefs) {
        return getStoredValue(prefs, PREF_PLAYER_ID);
    }
    public void storePlayerId(IPropertyStore prefs, String value) {
        storeValue(prefs, PREF_PLAYER_ID, value);
    }

    public String getStoredInstallationId(IPropertyStore prefs) {
        return getStoredValue(prefs, PREF_INSTALLATION_ID);
    }

    public void storeInstallationId(IPropertyStore prefs, String value) {
        storeValue(prefs, PREF_INSTALLATION_ID, value);
    }

    public String getStoredDefaultPlayerName(IPropertyStore prefs) {
        return getStoredValue(prefs, PREF_PLAYER_DEFAULT_NAME);
    }

    public void storeDefaultPlayerName(IPropertyStore prefs, String value) {
        storeValue(prefs, PREF_PLAYER_DEFAULT_NAME, value);
    }

    public String getStoredPlayerName(IPropertyStore prefs) {
        return getStoredValue(prefs, PREF_PLAYER_NAME);
    }

    public void storePlayerName(IPropertyStore prefs, String value) {
        // An empty name is treated like null and removes the key.
        if (null != value && !value.isEmpty()) {
            storeValue(prefs, PREF_PLAYER_NAME, value);
        } else {
            prefs.remove(PREF_PLAYER_NAME);
        }
    }

    public void rebuild() {
        // Reruns the whole of init with the saved contexts, so ids and names are reloaded from the
        // store and regenerated where missing.
        init(appContext, context);
    }

    /**
     * Saved by init; rebuild, getAddressInfo and getWebViewInfo use them later, and the Wi-Fi
     * calls cast appContext to AndroidAppContext.
     */
    IAppContext appContext;
    Context     context;
    public void init(IAppContext aContext, Context androidContext) {
        appContext = aContext;
        context = androidContext;

        IPropertyStore preferences = aContext.getSharedStore().getEnvConf().getPreferences();

        playerId = getStoredPlayerId(preferences);
        playerName = getStoredPlayerName(preferences);
        // The default name starts as the user name; if that is non-null, the stored-default lookup
        // below is skipped and device, OS release and brand are appended to it, e.g. "Lobby"
        // becomes "Lobby_TV1_11_example".
        defaultPlayerName = playerName;

        String storedInstallationId = getStoredInstallationId(preferences);
        ILogger logger = AppContext.logger();

        // Checked once so the trace-level debug messages below cost nothing when tracing is off.
        boolean isTrace = logger.isTrace(this);

        deviceBrand = Build.BRAND;

        deviceName = Build.MODEL;
        rooted = AndroidDeviceUtilsKt.isRooted();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;

        // On ChromeOS the Android release number is dropped and the OS name replaced.
        if (OsUtil.isChromeOS())
        {
            osVersion = null;
            osName = "ChromeOS";
        }

        systemInfo = "cpu: " + Build.CPU_ABI + ", board: " + Build.BOARD + ", device: " + Build.DEVICE + ", display: " + Build.DISPLAY + ", hardware: " + Build.HARDWARE + ", fingerprint: "
            + Build.FINGERPRINT + ", model: " + deviceName + ", product: " + Build.PRODUCT;

        packageName = context.getPackageName();
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Concatenation turns a null versionName into the text "null"; any exception from the
            // package manager gives "unknown".
            playerVersion = "" + pInfo.versionName;
        }
        catch (Exception e)
        {
            playerVersion = "unknown";
        }

        playerBrand = packageName.replace("com.", "").replace(".android.player", "").replace(".player", "");

        // Debug builds and packages whose name contains "signagetest" report "dev".
        if (appContext.getSharedStore().isDebug() || packageName.contains("signagetest"))
        {
            playerType = "dev";
        }
        else
        {
            playerType = "prod";
        }

        appValData = 0xab47e;

        // Everything in this block runs only in the main process; other processes keep the stored
        // ids and names, generate nothing, skip the OpenGL and WebView probes, and still get
        // cpuCount below.
        if (appContext.isMainProcess())
        {
            if (null == storedInstallationId)
            {   // random id to tell apart several apps on the same device
                // Math.random() * 0x2000000 is below 32^5, so the base-32 id has at most five
                // digits, e.g. 1000000 gives "ugi0".
                storedInstallationId = Integer.toString((int) (Math.random() * 0x2000000), 32);
                storeInstallationId(preferences, storedInstallationId);
            }

            boolean isChromeOS = OsUtil.isChromeOS();
            if (isChromeOS) {
                logger.debug(this, "Detected ChromeOS");
            }
            else if (Build.BRAND.contains("chromimum") || Build.MANUFACTURER.contains("chromium")) {
                // When the build strings match, the ChromeOS path is forced even though OsUtil
                // disagreed, and the error log makes the mismatch visible.
                logger.error(this, "ChromeOS detected, but OsUtil.isChromeOS does not return true!");
                isChromeOS = true;
            }

            // Clearing the id makes either the Wi-Fi branch or the fallback below generate and
            // store a replacement.
            if (BROKEN_IDS.contains(playerId))
            {   // these android devices return the same id (mac), but it's not actual
                // so let's ignore them and re-calculate new id
                playerId = null;
            }

            // Stays null on ChromeOS, so the Wi-Fi id and name block never runs there.
            WifiInfo wifiInfo = null;

            if (!isChromeOS) {

                WifiManager wifiManager = ((AndroidAppContext) appContext).getWifiManager();
                wifiInfo = null == wifiManager ? null : wifiManager.getConnectionInfo();

                if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                    wifiMacAddress = wifiInfo.getMacAddress();
                } else {
                    wifiMacAddress = null;
                }

                logger.debug(this, "wifiMacAddress = " + wifiMacAddress);

                // Placeholder addresses reported by many devices would hash to the same id, so
                // they are treated as missing and the non-Wi-Fi id is used.
                if ("00:00:00:00:00:00".equals(wifiMacAddress)) {
                    wifiMacAddress = null;
                }

                if ("02:00:00:00:00:00".equals(wifiMacAddress)) {
                    wifiMacAddress = null;
                }

                // Each seed int is XORed with a key that starts at 0x21 and grows by 0, 1, 2 and
                // so on, so the keys run 0x21, 0x21, 0x22, 0x24, 0x27; the resulting chars form
                // appVal.
                StringBuilder k = new StringBuilder();
                int[] seed = appContext.getEnvSeed();
                int j = 0x21;
                int step = 0;

                for (int i : seed) {
                    k.append((char) (i ^ j));
                    j += step;
                    step++;
                }

                appVal = k.toString();

                // Runs only with a usable MAC and with the id or the user name missing.
                if ((null == playerId ||null == playerName) && null != wifiMacAddress)
                {
                    if (null == playerId) {

                        // The package name is hashed in with the MAC, so two player apps on one
                        // device get different ids; md5Hex yields 32 hex chars after the "w_"
                        // prefix.
                        playerId = "w_" + DigestUtils.md5Hex(wifiMacAddress + packageName);
                        if (isTrace)
                            logger.debug(this, "generated player id " + playerId);
                        storePlayerId(preferences, playerId);
                    }

                    StringBuilder hostname = new StringBuilder();
                    // An address of 0 means no IPv4 address, and the name is left for the local-IP
                    // fallback below.
                    int ipAddress = wifiInfo.getIpAddress();
                    if (ipAddress != 0) {
                        hostname.append(NetworkUtil.instance().getHostName(Strings.intToIpString(ipAddress)));
                        String ssid = wifiInfo.getSSID();
                        if (ssid != null && !"<unknown ssid>".equals(ssid)) { // ssid may be null
                            hostname.append('_');
                            hostname.append(ssid);
                        }
                        // The result looks like installation id, host and SSID joined by
                        // underscores, e.g. "ugi0_host_LobbyNet".
                        defaultPlayerName = storedInstallationId + "_" + hostname.toString();
                        if (isTrace)
                            logger.debug(this, "generated default name prefix from wifi " + defaultPlayerName + " MAC="  + wifiMacAddress);
                    }
                }
            }
            // Also reached on ChromeOS, with no MAC, and when the id was cleared as broken but no
            // MAC was found.
            if (null == playerId) // no wifi based id, generate it from other device identifiers
            {
                if (isTrace)
                    logger.debug(this, "no wifi mac, generating player id by other means");
                playerId = generatePlayerId(context, packageName);
                if (isTrace)
                    logger.debug(this, "generated player id " + playerId);
                storePlayerId(preferences, playerId);
            }

            if (null == defaultPlayerName)
            {
                // Uses the pair's first element as the address; when it is empty the name stays
                // null and the stored or random default is used below.
                Pair<String, String> localIpAddress = NetworkUtil.instance().getLocalIpAddress();
                if (! localIpAddress.first.isEmpty())
                {
                    defaultPlayerName =  storedInstallationId + "_" + NetworkUtil.instance().getHostName(localIpAddress.first);
                }
            }

            // The stored default name is used only when neither Wi-Fi nor the local address gave a
            // name; otherwise a new name is built and stored, replacing the old one.
            String storedDefaultPlayerName = null == defaultPlayerName ? getStoredDefaultPlayerName(preferences) : null;
            if (null != storedDefaultPlayerName)
            {   // a stored default name is used as is
                defaultPlayerName = storedDefaultPlayerName;
                if (isTrace)
                    logger.debug(this, "using stored default name " + storedDefaultPlayerName);
            }
            else
            {
                if (null == defaultPlayerName)
                {
                    defaultPlayerName = storedInstallationId;
                    if (isTrace)
                        logger.debug(this, "generated random default name prefix " + defaultPlayerName);
                }

                // This shortens the deviceName field itself, so getDeviceName also returns the
                // shorter model afterwards.
                if (null != deviceName && deviceName.startsWith("App Runtime for "))
                    deviceName = deviceName.substring("App Runtime for ".length()); // do not duplicate in player name

                // The brand suffix repeats the playerBrand stripping, e.g. prefix "ugi0", model
                // "TV1", release "11", package "com.example.player" give "ugi0_TV1_11_example".
                defaultPlayerName = defaultPlayerName + "_" + deviceName + "_" + Build.VERSION.RELEASE + "_" + packageName.replace("com.", "").replace(".android.player", "").replace(".player", "") ;
                storeDefaultPlayerName(preferences, defaultPlayerName);
            }
            logger.debug(this, "default player name " + defaultPlayerName);

            // An OpenGL failure is logged and init carries on; eglInfo then keeps its "unknown"
            // values.
            try {
                eglInfo.init();
                logger.info(this, eglInfo.toString());
                if (aContext.getEnvConf().isDebug())
                    logger.trace(this, eglInfo.getDebugInfo());
            } catch (Exception e) {
                logger.error(this, "failed to init OpenGL info", e);
            }

            // Off the main thread this can block for up to a second while the user agent is
            // fetched.
            logger.info(this, "WebView " + getWebViewInfo());
        }

        cpuCount = fetchCpuCount();

    }

    /**
     * Hashes the Android id and telephony device id with the salt and package name, and the prefix
     * shows the source: "u_" both ids, "a_" Android id only, "t_" telephony id only, "i_" a
     * network address, "r_" a random UUID. The random id is stable only because init stores it.
     */
    private String generatePlayerId(Context context, String packageName) {
        ILogger logger = AppContext.logger();
        boolean isTrace = logger.isTrace(AndroidPlayerInfo.class);
        if(isTrace)
            logger.trace(AndroidPlayerInfo.class, "generating player id");
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (isTrace)
            logger.trace(AndroidPlayerInfo.class, "androidId: " + androidId);

        // getDeviceId can throw, for example without phone permission, and any exception just
        // leaves tmId null.
        final TelephonyManager tm = ((AndroidAppContext) AppContext.getInstance()).getTelephonyManager();
        String tmId = null;
        if (null != tm) {
            try {
                tmId = tm.getDeviceId();
            } catch (Exception e) {
                // device id may be unavailable
            }
            if (isTrace)
                logger.trace(AndroidPlayerInfo.class, "tmId: " + tmId);
        }

        if ("9774d56d682e549c".equals(androidId))
        {   // known broken android id shared by many devices
            if (isTrace)
                logger.trace(AndroidPlayerInfo.class, "androidId 9774d56d682e549c is broken, discard");
            androidId = null;
        }
        // Ids of length 0 or 1 are ignored, so only longer values feed the hash.
        String longId = "";
        if(null != androidId && androidId.length() > 1)
            longId += androidId;
        if(null != tmId && tmId.length() > 1)
            longId += tmId;

        String s;
        if(longId.isEmpty()) {

            Pair<String, String> localIpAddress = NetworkUtil.instance().getLocalIpAddress();
            // Falls back to the pair's second element, logged as a MAC, before resorting to
            // randomness.
            if (! localIpAddress.second.isEmpty()) {
                if(isTrace)
                    logger.trace(AndroidPlayerInfo.class, "id mac " + localIpAddress.second);
                s = "i_" + DigestUtils.md5Hex(localIpAddress.second + pk + packageName);
            } else
            {
                s = "r_" + DigestUtils.md5Hex(UUID.randomUUID().toString());
            }
        }
        else {
            s = DigestUtils.md5Hex(longId + pk + packageName);
            if (null != androidId) {
                if (null == tmId) {
                    s = "a_" + s;
                } else {
                    s = "u_" + s;
                }
            } else {
                s = "t_" + s;
            }
        }
        return s;
    }

    public static String intToIp(int a) {
        return  (a >> 24 & 0xFF)        + "."
                + (a >> 16 & 0xFF)      + "."
                + (a >> 8  & 0xFF)      + "."
                + (a & 0xFF);
    }

    @Override
    public String getAddressInfo() {

        // The set drops the Wi-Fi address when an interface reports the same one; toString renders
        // "[a, b]" in no fixed order.
        Set<String> ifaces = new HashSet<String>();

        WifiManager wifi = ((AndroidAppContext) appContext).getWifiManager();
        WifiInfo wifiInfo = null == wifi ? null : wifi.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
            ifaces.add(intToIp(wifiInfo.getIpAddress()));
        }

        try {
            Enumeration<NetworkInterface> infos = NetworkInterface.getNetworkInterfaces();
            while (infos.hasMoreElements()) {
                NetworkInterface ni = infos.nextElement();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while(addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr.isLoopbackAddress()) continue;
                    // Only non-loopback IPv4 addresses are listed; a SocketException returns
                    // whatever was gathered before it.
                    if(addr instanceof Inet4Address)
                        ifaces.add(addr.getHostAddress().toString());
                }
            }
        }
        catch (SocketException se) {

        }

        return ifaces.toString();
    }

    /**
     * Makes a throwaway 2x2 pbuffer OpenGL ES 2.0 context only so the GL strings can be queried,
     * then tears it all down; any step that fails throws and leaves the remaining fields
     * "unknown".
     */
    public static class EGLInfo implements GLInfo {
        public String glRenderer = "unknown";
        public String glVendor = "unknown";
        public String glVersion = "unknown";
        public String glExtensions = "unknown";

        public void init() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = EGL10.EGL_NO_DISPLAY;
            EGLContext context = EGL10.EGL_NO_CONTEXT;
            EGLSurface surface = EGL10.EGL_NO_SURFACE;
            try {
                dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (dpy == EGL10.EGL_NO_DISPLAY) {
                    throw new RuntimeException("unable to get EGL14 display");
                }
                int[] version = new int[2];
                // version receives the EGL major and minor numbers, which are not used.
                if (!egl.eglInitialize(dpy, version)) {
                    dpy = null;
                    throw new RuntimeException("unable to initialize EGL14");
                }

                // Configure EGL for pbuffer and OpenGL ES 2.0, RGBA8888.
                int[] attribList = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                        EGL10.EGL_NONE
                };
                // Asks for a single matching config, and configs[0] is what the context and
                // surface use.
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                if (!egl.eglChooseConfig(dpy, attribList, configs, configs.length,
                        numConfigs)) {
                    throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
                }

                // Configure context for OpenGL ES 2.0.
                int[] attrib_list = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL10.EGL_NONE
                };
                context = egl.eglCreateContext(dpy, configs[0], EGL10.EGL_NO_CONTEXT,
                        attrib_list);
                checkEglError(egl, "eglCreateContext");
                if (context == null) {
                    throw new RuntimeException("null context");
                }

                // Create a pbuffer surface.
                int[] surfaceAttribs = {
                        EGL10.EGL_WIDTH, 2,
                        EGL10.EGL_HEIGHT, 2,
                        EGL10.EGL_NONE
                };
                surface = egl.eglCreatePbufferSurface(dpy, configs[0],
                        surfaceAttribs);
                checkEglError(egl, "eglCreatePbufferSurface");
                if (!egl.eglMakeCurrent(dpy, surface, surface, context)) {
                    throw new RuntimeException("eglMakeCurrent failed");
                }
                // glGetString only answers with a current context, which is why the context and
                // surface are made current first.
                javax.microedition.khronos.opengles.GL10 gl = (javax.microedition.khronos.opengles.GL10)context.getGL();
                glRenderer = gl.glGetString(GL10.GL_RENDERER);
                glVendor = gl.glGetString(GL10.GL_VENDOR);
                glVersion = gl.glGetString(GL10.GL_VERSION);
                glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
            } finally {
                // The finally block releases the surface and context even when a step threw, and
                // always terminates the display.
                if (surface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(dpy, surface);
                }
                if (context != EGL10.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(dpy, context);
                }
                if (surface != EGL10.EGL_NO_SURFACE)
                    egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                            EGL10.EGL_NO_CONTEXT);
                egl.eglTerminate(dpy);
            }
        }

        /**
         * Turns a pending EGL error into an exception naming the step that failed.
         */
        public final void checkEglError(EGL10 egl, String msg) {
            int error;
            // Any code other than EGL_SUCCESS (12288) counts as a failure and is reported in hex.
            if ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }

        @Override
        public String getGlRenderer() {
            return glRenderer;
        }

        @Override
        public String getGlVendor() {
            return glVendor;
        }

        @Override
        public String getGlVersion() {
            return glVersion;
        }

        @Override
        public String getGlExtensions() {
            return glExtensions;
        }

        @Override
        public String toString() {
            return getInfo();
        }

        /**
         * Used by toString for init's info log; getDebugInfo also adds the long extensions list
         * and is logged only in debug.
         */
        public String getInfo() {
            return "GPU " + getGlVersion() + " " + getGlVendor() + " " + getGlRenderer();
        }

        public String getDebugInfo() {
            return getGlVersion() + " " + getGlVendor() + " " + getGlRenderer() + " " + getGlExtensions();
        }
    }

    /**
     * Counts the cpuN entries in sysfs, e.g. cpu0 to cpu7 give 8 while cpufreq and cpuidle do not
     * match; a null listing throws, is caught and falls back to the runtime count, as does an
     * empty one.
     */
    public int fetchCpuCount() {
        int cpus = 0;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            cpus = files.length;
        }
        catch (Exception e) { }

        if (0 == cpus) {
            AppContext.logger().debug(this, "no cpu in /sys/devices/system/cpu/, using runtime");
            cpus = Runtime.getRuntime().availableProcessors();
        }
        return cpus;
    }

    public static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Pattern.matches must match the whole name, so "cpu" alone or "cpu1x" is rejected.
            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    static private final String[] authRequireModels = new String[] {
            "DSA2LS"
    };

    static private final boolean isLicenseRequired;

    // device models that need a license key
    static {
        // Computed once when the class loads; reading Build is guarded so class loading does not
        // fail, and a null model matches no entry.
        String modelName = null;
        try {
            modelName = Build.MODEL;
        } catch (Throwable e) {}
        boolean isListed = false;
        for (String i: authRequireModels)
            if (i.equals(modelName))
                isListed = true;
        isLicenseRequired = isListed;
    }

    /**
     * Returns null unless the model is listed and a MAC is known. Otherwise it hashes salt,
     * appVal, a random nonce, the MAC and the model, and returns "md5;model;macHash;nonce".
     */
    @Override
    public String getLicenseKey(String salt) {
        String mac = getWifiMacAddress();
        if(isLicenseRequired && !StringUtils.isEmpty(mac)) {
            // A random hex nonce below 0x7fffffff, sent back in the key so the hash can be
            // recomputed.
            final String nonce = Integer.toHexString((int)(Math.random() * 0x7fffffff));

            StringBuilder s = new StringBuilder();

            s.append(salt);
            s.append(appVal);

            // Each pass uses the low four bits of ofs as a distance from the end of the builder,
            // so 0xab47e gives distances 14, 7, 4, 11 and 10; salt plus appVal must be at least 15
            // chars for pos - 1 to stay in range.
            int ofs = appValData;
            while (0 != ofs) {
                int pos = s.length() - (ofs & 0xf);

                // Adds the low four bits of the previous char XOR 2 to the char at pos.
                s.setCharAt(pos, (char) (s.charAt(pos) + ((s.charAt(pos - 1) ^ 2) &0xf)));

                ofs >>= 4;
            }

            s.append(nonce);
            s.append(mac);

            s.append(Build.MODEL);

            String hex = DigestUtils.md5Hex(s.toString());
            s.setLength(0);
            s.append(hex);
            s.append(';');
            s.append(Build.MODEL);
            s.append(';');
            // Only the MAC's String.hashCode goes into the key, not the address itself.
            s.append(mac.hashCode());
            s.append(';');
            s.append(nonce);

            String key = s.toString();
            return key;
        }
        return null;
    }
    @Override
    public String getSystemInfo() {
        return systemInfo;
    }

    /**
     * Lets a background caller wait for the user agent fetched on the main thread.
     */
    private Object lock = new Object();

    @Override
    public String getWebViewInfo() {
        String userAgent = getUserAgentFromMainThread();
        StringBuilder sb = new StringBuilder();
        sb.append("User-Agent: ");
        sb.append(userAgent);
        sb.append("\n");
        // WebViewCompat.getCurrentWebViewPackage is queried only from Android O on; older releases
        // and a null package print "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo wvpInfo = WebViewCompat.getCurrentWebViewPackage(context);
            if (wvpInfo != null) {
                sb.append(" application: ");
                sb.append(wvpInfo.applicationInfo != null ? wvpInfo.applicationInfo.nonLocalizedLabel : "unknown");
                sb.append(" package name: ");
                sb.append(wvpInfo.packageName);
                sb.append(" version: ");
                sb.append(wvpInfo.versionName);
            } else {
                sb.append("unknown");
            }
        } else {
            sb.append("unknown");
        }
        return sb.toString();
    }

    /**
     * Creates a WebView only to read its default user agent and destroys it in every case; a
     * failure logs a warning and returns "unknown".
     */
    private String getUserAgent() {
        try {
            WebView webview = new WebView(context);
            try {
                return webview.getSettings().getUserAgentString();
            } finally {
                webview.destroy();
            }
        } catch (Exception e) {
            logWarning("Error getting WebView info", e);
        }
        return "unknown";
    }

    /**
     * WebView must be created on the main thread, so other threads post the work there and wait up
     * to 1000 ms, then return whatever userAgent holds: the fresh value, or an older or empty one
     * if the task was late.
     */
    private String getUserAgentFromMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return getUserAgent();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                userAgent = getUserAgent();
                synchronized (lock) {
                    lock.notify();
                }
            });

            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    logError("Error getting WebView info", e);
                }
            }
            return userAgent;
        }
    }
};
