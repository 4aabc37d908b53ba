// Stand-in for Amazon's EMA device management service (app com.amazon.ads.ema.sys), another app on
// Amazon signage devices. It serves the AIDL interface the player holds and records each command.
package com.amazon.ads.ema.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.ads.ema.api.IDeviceManagement;
import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.CacheClearOptions;
import com.amazon.ads.ema.api.model.CacheClearResult;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.WifiConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManagementService extends Service {

    /** Commands received, in order, e.g. "rebootDevice 0" */
    public static final List<String> COMMANDS = new CopyOnWriteArrayList<>();

    private static volatile int volume = 10;
    private static volatile boolean muted;

    private final IDeviceManagement.Stub binder = new IDeviceManagement.Stub() {
        @Override
        public DeviceInfo getDeviceInfo() {
            return new DeviceInfo();
        }

        @Override
        public SystemResources getSystemResources() {
            return new SystemResources();
        }

        @Override
        public NetworkStatus getNetworkStatus() {
            return new NetworkStatus();
        }

        @Override
        public HdmiStatus getHdmiStatus() {
            HdmiStatus status = new HdmiStatus();
            status.data = new HdmiStatus.Data();
            status.data.audio = new HdmiStatus.Audio();
            status.data.audio.volume = volume;
            status.data.audio.muted = muted;
            return status;
        }

        @Override
        public ApiResponse refreshHdmiStatus() {
            return ok("refreshHdmiStatus");
        }

        @Override
        public ApiResponse rebootDevice(int delaySeconds) {
            return ok("rebootDevice " + delaySeconds);
        }

        @Override
        public ApiResponse factoryResetDevice(boolean preserveNetworkSettings) {
            return unsupported("factoryResetDevice " + preserveNetworkSettings);
        }

        @Override
        public ApiResponse wakeScreen() {
            return ok("wakeScreen");
        }

        @Override
        public ApiResponse toggleDisplayPower() {
            return ok("toggleDisplayPower");
        }

        @Override
        public ApiResponse setDisplayPower(boolean on) {
            return ok("setDisplayPower " + on);
        }

        @Override
        public ApiResponse adjustVolume(boolean isVolumeUp) {
            volume = Math.max(0, volume + (isVolumeUp ? 1 : -1));
            return ok("adjustVolume " + isVolumeUp);
        }

        @Override
        public ApiResponse toggleMute() {
            muted = !muted;
            return ok("toggleMute");
        }

        @Override
        public ApiResponse setVolumeLevel(int level) {
            volume = level;
            return ok("setVolumeLevel " + level);
        }

        @Override
        public ScreenshotResult captureScreen(String destinationUri, int displayId) {
            COMMANDS.add("captureScreen " + destinationUri + " " + displayId);
            return null;
        }

        @Override
        public ApiResponse configureWifi(WifiConfig config) {
            return unsupported("configureWifi " + (config != null ? config.ssid : null));
        }

        @Override
        public CacheClearResult clearCache(CacheClearOptions options) {
            COMMANDS.add("clearCache");
            return new CacheClearResult();
        }

        @Override
        public String getApiVersion() {
            return "1";
        }

        @Override
        public boolean isFeatureSupported(String featureName) {
            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static ApiResponse ok(String command) {
        return response(command, 200, "OK");
    }

    private static ApiResponse unsupported(String command) {
        return response(command, 501, "Not supported by the stand-in");
    }

    private static ApiResponse response(String command, int code, String message) {
        COMMANDS.add(command);
        ApiResponse response = new ApiResponse();
        response.code = code;
        response.message = message;
        return response;
    }
}
