/*
 * Builds the player's settings screen. It loads the preference tree from XML into the app's named
 * shared-preferences file, then attaches listeners that check input, copy values into an
 * AndroidPropertyStore and drive the web server, upgrade checks, cache moves and camera control.
 * updatePrefSummary rewrites each title as "Title (value)" from a map of original titles, so
 * suffixes never pile up. Between onResume and onPause the activity listens for stored changes and
 * handles each one 50 ms later. Camera vendor sections are detached and re-attached from kept
 * references as the external-camera switch and vendor change, and camera start/stop runs on one
 * background thread.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.camera.sony.ICameraServerController;
import com.evbetia.player.app.event.camera.sony.ISonyCameraManager;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.services.webserver.WebServerParams;
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.IUpgradeHelper;
import com.evbetia.player.app.upgrade.UpgradeChecker;
import com.evbetia.player.app.widgets.CacheLocationPreference;
import com.evbetia.player.app.widgets.ColorPreference;
import com.evbetia.player.app.widgets.HourSchedulePreference;
import com.evbetia.player.app.widgets.IDialogClosablePreference;
import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.app.widgets.MultiSelectListPreferenceCustom;
import com.evbetia.player.app.widgets.ServerPreference;
import com.evbetia.player.app.widgets.SimpleFileDialog;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRenderTypeSelector;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRendererMode;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRendererType;
import com.evbetia.player.util.ActivityInvoker;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.DebugInfoUtil;
import com.evbetia.player.util.DeviceAdminHelper;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.permissions.AutoStartPermissionHandler;
import com.evbetia.player.util.permissions.RestartOnInactivityPermissionHandler;
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

/**
 * Most listeners are attached in onCreate. A listener that returns false from onPreferenceChange
 * keeps the framework from storing the value, which leaves the write to the listener itself or to
 * a later asynchronous step.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Preference key of the restart-on-inactivity switch, public so other classes can use the same
     * stored key.
     */
    public static final String START_ON_INACTIVITY = "startOnInactivity";

    private final IAndroidAppContext appContext = AndroidAppContext.getInstance();
    /**
     * Sends onActivityResult to callbacks registered under a tag, such as the keystore picker. The
     * two permission handlers below take it as an argument, and field initializers run in order,
     * so it must be declared before them.
     */
    private final ActivityInvoker.ActivityCallbackRouter activityCallbackRouter = new ActivityInvoker.ActivityCallbackRouter(this);

    private final RestartOnInactivityPermissionHandler restartOnInactivityHandler = new RestartOnInactivityPermissionHandler(this, appContext, activityCallbackRouter);
    private final AutoStartPermissionHandler autoStartPermissionHandler = new AutoStartPermissionHandler(this, appContext, activityCallbackRouter);
    /**
     * Original title of each item by key, recorded once before any "(value)" suffix is added.
     * getOriginTitle reads it, so repeated updates rebuild a title from its base instead of
     * appending to an already suffixed one.
     */
    private final Map<String, String> preferenceTitles = new HashMap<>();
    /**
     * Message display for this activity; its error, warn and success channels show the toasts used
     * by the upgrade, device-owner and permission flows.
     */
    private final MessageDisplay<Context> toast = appContext.createMessageDisplay(this, this);
    /**
     * Assigned at the end of onCreate and run on every onResume. It rechecks permissions and, when
     * the restart permission is missing, unticks the restart-on-inactivity switch on screen only.
     */
    Runnable verifyPermissions;
    /**
     * Koin lazies: each service is looked up on its first getValue() call, not when the activity
     * is constructed.
     */
    private final Lazy<IEvbetiaWebServerServiceClient> webServerServiceClient = KoinJavaComponent.inject(IEvbetiaWebServerServiceClient.class);

    private final Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);

    private final Lazy<ICameraServerController> cameraServerController = KoinJavaComponent.inject(ICameraServerController.class);
    private final Lazy<ISonyCameraManager> sonyCameraManager = KoinJavaComponent.inject(ISonyCameraManager.class);
    /**
     * A single worker thread, so camera start and stop requests run one after another and never on
     * the UI thread; it is shut down in onDestroy.
     */
    private final ExecutorService cameraOpsExecutor = Executors.newSingleThreadExecutor();

    /**
     * Keys of the four managed-console items, built on the first change event that reaches
     * updatePrefOnChange.
     */
    Set<String> managedConsoleKeys;

    private Lazy<IUpgradeHelper> upgradeHelper = KoinJavaComponent.inject(IUpgradeHelper.class);

    /**
     * Created in onCreate before the set*Parameters calls that receive it; setWebServerPrefTls and
     * restartWebServer read this field directly instead of taking it as an argument.
     */
    private AndroidPropertyStore propertyStore;

    // Track the Sony Camera section and controller prefs for visibility toggling
    private PreferenceGroup cameraGroupRef;
    private PreferenceCategory sonySectionRef;
    private PreferenceCategory seemetrixSectionRef;
    /**
     * Keys of the camera group and its two vendor sections. The ensure* methods look these keys up
     * to tell whether a section is currently attached.
     */
    private static final String KEY_CAMERA_GROUP = "cameraGroup";
    private static final String KEY_SONY_SECTION = "sonyCameraSection";
    private static final String KEY_SEEMETRIX_SECTION = "seemetrixCameraSection";
    /**
     * Keys of the camera credential and host fields; the field listeners also use them as
     * property-store keys, so the screen key and the stored key are the same.
     */
    private static final String KEY_SONY_HOST_IP = "sonyHostIp";
    private static final String KEY_SONY_CLIENT_ID = "sonyClientId";
    private static final String KEY_SONY_CLIENT_SECRET = "sonyClientSecret";
    private static final String KEY_SONY_DEVICE_ID = "sonyDeviceId";
    private static final String KEY_SONY_START_STOP = "sonyStartStop";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager prefManager = getPreferenceManager();
        // Points the framework at the app's named preferences file rather than the default one, so
        // the XML items read and write the same storage the rest of the app opens under that name.
        prefManager.setSharedPreferencesName(AndroidAppContext.getSharedPreferencesName(getApplicationContext()));
        // Multi-process mode asks the framework to reload the file when another process has
        // changed it.
        prefManager.setSharedPreferencesMode(MODE_MULTI_PROCESS);

        // A failing XML load is logged, the log queue is flushed and the message is shown as a
        // toast instead of being thrown.
        try {
            addPreferencesFromResource(R.xml.settings);
        } catch (Throwable t) {
            AppContext.getInstance().getLogger().error(this, "failed to load settings XML for SettingsActivity", t);
            // Flush the logger queue
            AppContext.getInstance().getLogger().forceFlush();
            // Show error message to user
            Toast.makeText(this, "Failed to load settings: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        // clearCacheDir reports success as a boolean; the toast tells the user which way it went,
        // and the click is always consumed.
        findPreference("clearCache").setOnPreferenceClickListener(preference -> {
            if (AppContext.getInstance().getCacheManager().clearCacheDir()) {
                Toast.makeText(getApplicationContext(), "Cache cleared",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error while clearing cache",
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        // This item is null-checked because it can be absent from the XML. Confirming the dialog
        // calls restoreSettingsDefaults, which wipes storage and recreates the activity;
        // cancelling does nothing.
        Preference restoreDefaultsPreference = findPreference("restoreSettingsDefaults");
        if (restoreDefaultsPreference != null) {
            restoreDefaultsPreference.setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.restore_settings_defaults_confirm_title)
                        .setMessage(R.string.restore_settings_defaults_confirm_message)
                        .setPositiveButton(
                                R.string.restore_settings_defaults_confirm_action,
                                (dialog, which) -> restoreSettingsDefaults()
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            });
        }

        // A throwaway WebView exists only to call clearCache(true), which also deletes disk files;
        // the WebView cache is shared across the app, so this clears it for every WebView. Any
        // failure becomes a toast.
        findPreference("clearBrowserCache").setOnPreferenceClickListener(preference -> {
            try {
                WebView wv = new WebView(SettingsActivity.this);
                wv.clearCache(true);
                Toast.makeText(getApplicationContext(), "Browser cache cleared",
                        Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(getApplicationContext(), "Error while clearing browser cache",
                        Toast.LENGTH_LONG).show();
            }
            return true;
        });

        // Builds a debug zip from the current window's root view and opens the bug report screen
        // with it.
        findPreference("createDebugInfoZip").setOnPreferenceClickListener(preference -> {
            SettingsActivity.createDebugInfoZip(SettingsActivity.this, getWindow().getDecorView().getRootView());
            return true;
        });

        // The privacy link string is parsed as an intent URI. On a syntax error nothing is started
        // and the click reports false.
        findPreference("openPrivacyPage").setOnPreferenceClickListener(preference -> {
            boolean result = false;
            try {
                Intent privacyIntent = Intent.parseUri(getString(R.string.privacyLink), 0);
                startActivity(privacyIntent);
                result = true;
            } catch (URISyntaxException e) {
            }
            return result;
        });

        Preference upgradeVersion = findPreference("upgradeVersion");
        Preference upgradeVersionCheckAction = findPreference("upgradeVersionCheckAction");

        // Without auto-update support, both upgrade items are disabled and removed from the
        // top-level screen. The listeners below are still attached, but to the detached objects.
        IUpgradeHelper helper = upgradeHelper.getValue();
        if (!helper.isAutoUpdateSupported(this)) {
            upgradeVersion.setEnabled(false);
            getPreferenceScreen().removePreference(upgradeVersion);
            upgradeVersionCheckAction.setEnabled(false);
            getPreferenceScreen().removePreference(upgradeVersionCheckAction);
        }

        // "off" is always accepted. Any other choice is stored only when installs are already
        // allowed, and then the list is forced to entry index 1. If the app can't launch from the
        // background, the auto-start permission is requested; its callback sets index 1 on
        // success, or index 0 plus an error toast. In that case and the remaining one, false is
        // returned and nothing is stored now.
        upgradeVersion.setOnPreferenceChangeListener((preference, newValue) -> {
            if ("off".equals(newValue)) {
                return true;
            }

            if (helper.canInstallUpdates(this)) {
                ((ListPreference) preference).setValueIndex(1);
                return true;
            } else if (!AndroidUtil.canBackgroundLaunch(getApplicationContext())) {
                autoStartPermissionHandler.requestAutoStartPermission(() -> {
                    if (helper.canInstallUpdates(getApplicationContext())) {
                        ((ListPreference) preference).setValueIndex(1);
                    } else {
                        ((ListPreference) preference).setValueIndex(0);
                        toast.error.show("Can't activate auto-upgrade: " + helper.getUnsupportedReason(appContext.getContext()));
                    }
                    return null;
                });
            } else {
                toast.error.show("Can't activate auto-upgrade: " + helper.getUnsupportedReason(appContext.getContext()));
            }
            return false;
        });

        // While the interactive check runs, the item is disabled and shows "Running...", which
        // prevents a second check from starting. The completion callback re-enables it and puts
        // back the saved summary.
        upgradeVersionCheckAction.setOnPreferenceClickListener(preference -> {
            upgradeVersionCheckAction.setEnabled(false);
            CharSequence prevSummary = upgradeVersionCheckAction.getSummary();
            upgradeVersionCheckAction.setSummary("Running...");
            new UpgradeChecker(appContext).checkInteractively(() -> {
                upgradeVersionCheckAction.setEnabled(true);
                upgradeVersionCheckAction.setSummary(prevSummary);
            });
            return true;
        });

        final TwoStatePreference startOnInactivity = (TwoStatePreference) findPreference(START_ON_INACTIVITY);

        // Turning the switch off is stored at once. Turning it on is refused here and handed to
        // the permission request. 50 ms after its callback, the switch is set on and then to what
        // canRestartOnInactivity reports, so it stays on only when the permission was granted.
        startOnInactivity.setOnPreferenceChangeListener((preference, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                return true;
            }

            restartOnInactivityHandler.requestRestartOnInactivityPermission(() -> {
                getWindow().getDecorView().postDelayed(() -> runOnUiThread(
                        () -> {
                            startOnInactivity.setChecked(true);
                            startOnInactivity.setChecked(restartOnInactivityHandler.canRestartOnInactivity());
                        }
                ), 50);
                return null;
            });
            return false;
        });

        // Returning false keeps the new location out of storage. MoveCacheTask moves the files
        // first and commits the value only if the move succeeds.
        findPreference("cacheLocation").setOnPreferenceChangeListener((preference, newValue) -> {
            new MoveCacheTask().execute(newValue.toString());
            return false;
        });

        // Outside debug mode, developer-only items are removed from the advanced and logging
        // categories.
        PreferenceGroup advanced = (PreferenceCategory)findPreference("advanced");
        if (!AppContext.getInstance().getSharedStore().isDebug()) {
            advanced.removePreference(findPreference("webViewDebug"));
            advanced.removePreference(findPreference("disableSignatureVerification"));
            advanced.removePreference((PreferenceScreen)findPreference("manageConsoleScreen"));
            advanced.removePreference(findPreference("recordLogsEnabled"));
            PreferenceCategory logs = (PreferenceCategory)findPreference("logging");
            logs.removePreference(findPreference("debug_settings"));
        }
        // The configuration label item appears only when a configuration key exists. It is
        // retitled "Last Configuration" and shows the env conf label, or "unknown" when there is
        // none.
        PlayerConfInfo confInfo = (new PlayerConfiguration(AppContext.getInstance())).getCurConfInfo();
        PreferenceGroup advConf = (PreferenceCategory)findPreference("player");
        if (confInfo.getKey() == null) {
            advConf.removePreference(findPreference("conf.label"));
        } else {
            Preference lblConf = advConf.findPreference("conf.label");
            lblConf.setTitle("Last Configuration");
            lblConf.setSummary(AppContext.getInstance().getEnvConf().getString("conf.label", "unknown"));
        }
        if (!AppContext.getInstance().getSharedStore().isEmbedModeEnabled()) {
            advanced.removePreference(findPreference("embedModeGroup"));
        }
        // Summaries are filled 50 ms later by walking each top-level item. Items on nested screens
        // are filled when those screens are opened.
        getWindow().getDecorView().postDelayed(() -> {
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }, 50);

        SharedStore sharedStore = AppContext.getInstance().getSharedStore();

        // Each set*Parameters call seeds its items from SharedStore and attaches listeners that
        // copy changes into this property store.
        propertyStore = new AndroidPropertyStore(this, AndroidAppContext.getSharedPreferencesName(this));
        setWebServerPrefsParameters(propertyStore, sharedStore);
        setThermometerPrefsParameters(propertyStore, sharedStore);
        setExtraValuePrefParameters();
        setLocalConfigPrefParameters(propertyStore);
        setWebViewPrefsParameters(propertyStore, sharedStore);
        setDeviceOwnerPrefsParameters();
        setUseLocalPropertiesPrefsParameters(propertyStore, sharedStore);
        setResetNextItemCountdownParameters(propertyStore, sharedStore);
        setSerialEventsParameters(propertyStore, sharedStore);
        setOpenApiIntegrationSettingsActivity();
        // Remember references for dynamic visibility toggling
        cameraGroupRef = (PreferenceGroup) findPreference(KEY_CAMERA_GROUP);
        sonySectionRef = (PreferenceCategory) findPreference(KEY_SONY_SECTION);
        seemetrixSectionRef = (PreferenceCategory) findPreference(KEY_SEEMETRIX_SECTION);

        // Ensure the Sony section visibility matches current settings on startup
        setupSonySectionVisibility(propertyStore, sharedStore);

        // Watch for changes to useExternalCamera and cameraVendor to show/hide Sony section
        setupSonyVisibilityReevaluation(propertyStore, sharedStore);

        // verifyAll runs the restart-on-inactivity verifier, whose UI-switch callback passes the
        // result to uncheckDisplayOnly. The lambda returns Unit because the callback is a Kotlin
        // function.
        this.verifyPermissions = () -> {
            AppPermissionVerifiers.verifyAll(
                    this,
                    appContext,
                    RestartOnInactivityPermissionHandler.getVerifier().withUiSwitch(
                            (hasPermission) -> {
                                uncheckDisplayOnly(startOnInactivity, hasPermission);
                                return kotlin.Unit.INSTANCE;
                            }
                    )
            );
        };

        // Shows the WebView info text; tapping the item opens the system WebView provider settings
        // where the platform offers them.
        Preference webViewVersionInfo = this.findPreference("webViewVersionInfo");
        webViewVersionInfo.setSummary(appContext.getPlayerInfo().getWebViewInfo());
        webViewVersionInfo.setOnPreferenceClickListener(preference -> {
            promptUserToChangeWebViewProvider();
            return true;
        });
    }

    private void promptUserToChangeWebViewProvider() {
        // The system WebView settings action exists from Android N (API 24); on older versions
        // only a debug line is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Settings.ACTION_WEBVIEW_SETTINGS);
            startActivity(intent);
        } else {
            AppContext.logger().debug(this, "WebView provider settings are only available on Android N and above.");
        }
    }

    /**
     * Shows the switch as unchecked when the permission is missing, without touching storage.
     * Persistence is turned off around setChecked and the previous flag is restored afterwards, so
     * the stored value is left as it was.
     */
    public void uncheckDisplayOnly(final TwoStatePreference startOnInactivity, boolean canDisplayOverApps) {
        if (!canDisplayOverApps) {
            boolean persistent = startOnInactivity.isPersistent();
            startOnInactivity.setPersistent(false);
            startOnInactivity.setChecked(false);
            startOnInactivity.setPersistent(persistent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result goes to the router, which calls the callback registered for that request.
        activityCallbackRouter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Permissions are rechecked on every resume, including a return from a system settings
        // screen, and before the framework's own resume runs.
        this.verifyPermissions.run();
        super.onResume();
        // The activity listens only while it is in front; onPause removes the listener, so changes
        // made while it is paused don't reach these handlers.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a camera call that is running and drops any that are queued;
        // errors during shutdown are ignored.
        try { cameraOpsExecutor.shutdownNow(); } catch (Throwable ignore) {}
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // The update is posted 50 ms later on the decor view instead of running inside the storage
        // callback, and errors are logged rather than thrown. Inside the anonymous Runnable,
        // "this" is the Runnable, and that is what the logger receives.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePrefOnChange(sharedPreferences, findPreference(key));
                } catch (Throwable t) {
                    AppContext.logger().wtf(this, "error updating preferences", t);
                }
            }
        }, 50);

    }

    /**
     * Walks the tree recursively. Categories are expanded at once. Nested screens get a click
     * listener that fills their children only when opened, and it returns false so the framework
     * still opens the screen.
     */
    private void initSummary(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
            for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++) {
                initSummary(preferenceCategory.getPreference(i));
            }
        } else {
            if (preference instanceof PreferenceScreen) {
                ((PreferenceScreen) preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
                        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                            initSummary(preferenceScreen.getPreference(i));
                        }
                        return false;
                    }
                });
            }
            // The base title is recorded only the first time a key is seen, which happens before
            // any suffix is added.
            if (!preferenceTitles.containsKey(preference.getKey())) {
                preferenceTitles.put(preference.getKey(), preference.getTitle().toString());
            }
            // Managed-console items, player ID and player name get special titles. Every other
            // item gets the generic "(value)" summary, and items whose dialog can be closed
            // refresh that summary when the dialog closes.
            if ("manageConsoleEnable".equals(preference.getKey()) || "manageConsoleScreen".equals(preference.getKey())) {
                updateManagedConsolePrefSummary(true);
            } else if ("playerId".equals(preference.getKey())) {
                preference.setTitle(getOriginTitle(preference) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerId());
            } else if ("playerName".equals(preference.getKey())) {
                preference.setTitle(getOriginTitle(preference) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else {
                updatePrefSummary(preference);

                if (preference instanceof IDialogClosablePreference) {
                    ((IDialogClosablePreference) preference).setOnDialogCloseListener(closedPreference -> {
                        updatePrefSummary(closedPreference);
                        return true;
                    });
                }
            }
        }
    }

    /**
     * Returns the recorded base title. If the key has none yet, the current title is recorded and
     * returned as is, even if it already carries a suffix.
     */
    private CharSequence getOriginTitle(Preference preference) {
        CharSequence title = preferenceTitles.get(preference.getKey());
        if (title == null) {
            title = preference.getTitle();
            preferenceTitles.put(preference.getKey(), title.toString());
        }
        return title;
    }

    /**
     * Applies a stored change in two independent chains. The first refreshes titles and pushes
     * player name or video modes into the app. The second applies side effects such as logging,
     * keep-alive, server profile, clock sync and camera restarts. Keys with no item on this screen
     * give a null item and are ignored.
     */
    private void updatePrefOnChange(SharedPreferences sharedPreferences, Preference preference) {
        if (managedConsoleKeys == null) {
            managedConsoleKeys = new HashSet<>(Arrays.asList("manageConsoleEnable", "manageConsoleUser", "manageConsolePassword", "manageConsolePort"));
        }

        if (preference != null) {
            String key = preference.getKey();
            // A change to any of the four console keys rebuilds all console titles and then
            // applies the enabled flag read back from storage.
            if (managedConsoleKeys.contains(key)) {
                updateManagedConsolePrefSummary(false);
                boolean manageConsoleEnabled = sharedPreferences.getBoolean("manageConsoleEnable", false);
                appContext.enableManageConsole(manageConsoleEnabled, true);
            } else if ("playerId".equals(preference.getKey())) {
                // Only a toast is shown here; this method does not restore the previous ID.
                Toast.makeText(getApplicationContext(), "Player ID can not be changed, discarding", Toast.LENGTH_LONG).show();
            } else if ("playerName".equals(preference.getKey())) {
                EditTextPreference playerNamePreference = (EditTextPreference) preference;
                AppContext.getInstance().getPlayerInfo().setPlayerName(playerNamePreference.getText());
                preference.setTitle(getOriginTitle(preference) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else if ("videoTransitionsMode".equals(key)) {
                appContext.updateVideoTransitionMode();
                updatePrefSummary(preference);
            } else if ("videoLoopMode".equals(key)) {
                appContext.updateVideoLoopMode();
                updatePrefSummary(preference);
            } else {
                updatePrefSummary(preference);
            }
            if ("recordLogsEnabled".equals(key)) {
                boolean value = sharedPreferences.getBoolean(key, false);
                appContext.enableLogRecording(value, true);
            } else if ("restartKeepAlive".equals(key)) {
                boolean value = sharedPreferences.getBoolean(key, false);
                appContext.enableRestartKeepAlive(value, true);
            } else if ("keepScreenOn".equals(key)) {
                boolean value = sharedPreferences.getBoolean(key, false);
                appContext.keepScreenOn(value);
            } else if ("logDebug".equals(key)) {
                boolean debug = sharedPreferences.getBoolean(key, false);
                appContext.getLogger().setDebug(debug);
            } else if ("logFilesCount".equals(key) || "logTotalSize".equals(key)) {
                appContext.getLogger().updateFromContext(appContext);
            } else if ("serverConfiguration".equals(key)) {
                // Applies the chosen server profile, then clears the cached device and sends a
                // fresh device update through the pulling service.
                EnvProfileConf eConf = ((ServerPreference) preference).getModel();
                appContext.getEnvConf().setProfileConf(eConf);

                IDevicePullingService devicePullingService = deviceService.getValue();
                devicePullingService.clearDevice();
                devicePullingService.sendDeviceUpdate();
            } else if ("playSyncEnable".equals(key) || "playSyncNtpServer".equals(key) || "playSyncTrace".equals(key) || "playSyncLocalFallback".equals(key)) {
                appContext.getPlayClock().enable(false);
                appContext.getPlayClock().enable(appContext.getSharedStore().isClockSyncMode());
            } else if ("useExternalCamera".equals(key) || "cameraVendor".equals(key)) {
                AppContext.logger().info(this, "Settings changed: " + key + ", restarting screen services to apply camera configuration");
                appContext.destroyScreenServices();
                appContext.initScreenServices();
            }
        }
    }

    /**
     * Builds "Title (value)" from the base title and a value chosen by item type, then applies
     * overrides for particular keys. A null value leaves the bare title, and an item whose base
     * title is blank is skipped.
     */
    private void updatePrefSummary(Preference preference) {
        CharSequence title = getOriginTitle(preference);
        if (!StringUtils.isBlank(title)) {
            String value = null;
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // List items show the label of the selected entry, or just the bare title when no
                // entry matches the stored value.
                CharSequence chars = listPreference.getEntry();
                value = (chars != null ? chars.toString() : null);
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference etPreference = (EditTextPreference) preference;
                String key = preference.getKey();
                // Sony camera credentials are not shown in the title
                if (!"sonyDeviceId".equals(key) && !"sonyClientId".equals(key) && !"sonyClientSecret".equals(key)) {
                    value = etPreference.getText();
                }
            } else if (preference instanceof TwoStatePreference) {
                TwoStatePreference twoStatePreference = (TwoStatePreference) preference;
                value = twoStatePreference.isChecked() ? "on" : "off";
            } else if (preference instanceof ColorPreference) {
                ColorPreference colorPreference = (ColorPreference) preference;
                value = colorPreference.getColorLabel();
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference listPreference = (MultiSelectListPreference) preference;
                // Entry values are mapped to their labels so each selected value can be shown by
                // its label; a value not in the entries maps to null.
                Map<String, String> values = new HashMap<>();
                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();
                for (int i = 0; i < entryValues.length; ++i) {
                    values.put(entryValues[i].toString(), entries[i].toString());
                }
                Set<String> svalues = listPreference.getValues();
                StringBuilder sb = new StringBuilder();
                // Labels are joined in the set's iteration order. Trace with six selected: lim
                // starts at 4, reaches -1 after the fifth label and breaks, and since six is more
                // than five ", ... " is added. With exactly five, all five are shown with no
                // ellipsis; with three, all three.
                int lim = 4;
                if (svalues.size() > 0) {
                    lim = Math.min(svalues.size(), lim);
                    boolean first = true;
                    for (String sval : svalues) {
                        if (!first) {
                            sb.append(", ");
                        } else {
                            first = false;
                        }
                        sb.append(values.get(sval));
                        if (--lim < 0) {
                            break;
                        }
                    }
                    if (lim < 0 && svalues.size() > 5) {
                        sb.append(", ... ");
                    }
                    value = sb.toString();
                }
            } else if (preference instanceof HourSchedulePreference) {
                MultiSelectListPreferenceCustom listPreference = (HourSchedulePreference) preference;
                Map<String, String> values = new HashMap<>();
                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();
                for (int i = 0; i < entryValues.length; ++i) {
                    values.put(entryValues[i].toString(), entries[i].toString());
                }
                Set<String> svalues = listPreference.getValues();
                // An empty schedule is replaced by the single value "00:30" and saved through
                // setValues, so the item is never shown or stored empty.
                if (svalues.isEmpty()) {
                    svalues = new HashSet<String>(1);
                    svalues.add("00:30");
                    listPreference.setValues(svalues);
                    svalues = listPreference.getValues();
                }
                StringBuilder sb = new StringBuilder();
                int lim = 4;
                if (svalues.size() > 0) {
                    // Sorting in a TreeSet lists the times in string order, e.g. "08:00" before
                    // "12:30"; the five-label limit then works as in the multi-select case.
                    svalues = new TreeSet<String>(svalues);
                    lim = Math.min(svalues.size(), lim);
                    boolean first = true;
                    for (String sval : svalues) {
                        if (!first) {
                            sb.append(", ");
                        } else {
                            first = false;
                        }
                        sb.append(values.get(sval));
                        if (--lim < 0) {
                            break;
                        }
                    }
                    if (lim < 0 && svalues.size() > 5) {
                        sb.append(", ... ");
                    }
                    value = sb.toString();
                }
            } else if (preference instanceof ILabeledPreference) {
                ILabeledPreference labeledPreference = (ILabeledPreference) preference;
                value = labeledPreference.getValueLabel();
            } else if (preference instanceof ServerPreference) {
                ServerPreference srvPreference = (ServerPreference) preference;
                value = srvPreference.getModel().preferenceValue;
            }

            // Sync frequency is shown from the live interval in minutes with at most two decimals,
            // e.g. 90000 ms / 60000 gives "1.5". The inactivity interval is shown in seconds, e.g.
            // 300000 ms gives "300".
            if ("syncFrequency".equals(preference.getKey())) {
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                value = df.format(AppContext.getInstance().getScreenUpdateInterval() / (60.0f * 1000));
            } else if ("startOnInactivityInterval".equals(preference.getKey())) {
                long rawValue = AppContext.getInstance().getSharedStore().getStartOnInactivityInterval();
                value = Long.toString(rawValue / 1000);
            } else if ("videoTransitionsMode".equals(preference.getKey())) {
                if (value == null || "AUTO".equals(getListValue(preference))) {
                    StringBuilder sbAuto = new StringBuilder();
                    sbAuto.append(AndroidAppContext.getInstance().getVideoTransitionMode().toString().
                            toLowerCase(Locale.getDefault()).replace('_', ' '));
                    sbAuto.setCharAt(0, Character.toUpperCase(sbAuto.charAt(0)));
                    sbAuto.insert(0, "Auto : ");
                    value = sbAuto.toString();
                } else {
                    int dashIndex = value.indexOf('-');
                    if (dashIndex > 0) {
                        value = value.substring(0, dashIndex);
                    }
                }
            } else if ("videoLoopMode".equals(preference.getKey())) {
                // Works like the transitions case, but underscores become slashes and the letter
                // after the first slash is also capitalized: ABC_DEF gives "abc/def" and then
                // "Auto : Abc/Def".
                if (value == null || "AUTO".equals(getListValue(preference))) {
                    StringBuilder sbAuto = new StringBuilder();
                    String modeString = AndroidAppContext.getInstance().getVideoLoopMode().toString().
                            toLowerCase(Locale.getDefault()).replace('_', '/');
                    sbAuto.append(modeString);
                    int idx = modeString.indexOf('/') + 1;
                    if (idx > 0) {
                        sbAuto.setCharAt(idx, Character.toUpperCase(sbAuto.charAt(idx)));
                    }
                    sbAuto.setCharAt(0, Character.toUpperCase(sbAuto.charAt(0)));
                    sbAuto.insert(0, "Auto : ");
                    value = sbAuto.toString();
                } else {
                    int dashIndex = value.indexOf('-');
                    if (dashIndex > 0) {
                        value = value.substring(0, dashIndex);
                    }
                }
            } else if ("rollingTextRenderer".equals(preference.getKey())) {
                value = getAcceleratedTextValueLabel(preference);
            } else if ("requestOrientation".equals(preference.getKey())) {
                updateAcceleratedTextTitle();
            }
            if (value != null) {
                preference.setTitle(formatTitle(title, value));
            } else {
                preference.setTitle(title);
            }
        }
    }

    /**
     * Wraps the value in parentheses and capitalizes a plain on or off in any letter case:
     * ("Debug", "off") gives "Debug (Off)" and ("Mode", "ON") gives "Mode (On)"; any other value
     * is kept as given.
     */
    private static String formatTitle(CharSequence title, String value) {
        if (!StringUtils.isBlank(value)) {
            String lowerCaseOnOff = value.toLowerCase();
            if (lowerCaseOnOff.equals("off") || lowerCaseOnOff.equals("on")) {
                value = StringUtils.capitalize(lowerCaseOnOff);
            }
        }
        return title + " (" + value + ")";
    }

    private void updateAcceleratedTextTitle() {
        Preference preference = findPreference("rollingTextRenderer");
        preference.setTitle(formatTitle(getOriginTitle(preference), getAcceleratedTextValueLabel(preference)));
    }

    private String getAcceleratedTextValueLabel(Preference preference) {
        ListPreference listPreference = (ListPreference) preference;
        // String concatenation turns a null value or entry into the text "null" instead of
        // throwing.
        String value = "" + listPreference.getValue();
        CharSequence chars = listPreference.getEntry();
        String label = ("" + chars).toString();
        // For AUTO or a blank value, the label becomes "Auto : " plus the entry whose value names
        // the recommended renderer type, if there is such an entry. Everything from the first " ("
        // onward is then cut, so "Label (note)" becomes "Label".
        if (RollingTextRendererMode.AUTO.name().equals(value) || StringUtils.isBlank(value)) {
            RollingTextRendererType recommendedMode = RollingTextRenderTypeSelector.Companion.getAutoRenderType(appContext);
            String autoKey = recommendedMode.name();
            int autoIndex = ArrayUtils.indexOf(listPreference.getEntryValues(), autoKey);
            if (autoIndex >= 0) {
                label = "Auto : " + listPreference.getEntries()[autoIndex].toString();
            }
        }
        label = label.replaceAll(" \\(.*", "");
        return label;
    }

    /**
     * Returns the raw list value, or "" for any other item type, so callers can compare it with
     * "AUTO" without checking the type.
     */
    private static String getListValue(Preference preference) {
        String value = "";
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            value = listPreference.getValue();
        }
        return value;
    }

    /**
     * Needs only an activity and a root view. The zip goes to BugReportActivity under the extra
     * "com.evbetia.player.ZIP".
     */
    public static void createDebugInfoZip(Activity activity, View rootView) {
        // The callback receives the finished zip and starts BugReportActivity from the activity it
        // was given.
        DebugInfoUtil.getDebugInfoZip(new ViewBridge(rootView), (zipFile) -> {
            Intent intent = new Intent(activity, BugReportActivity.class);
            intent.putExtra("com.evbetia.player.ZIP", zipFile);
            activity.startActivity(intent);
        });
    }

    /**
     * Rebuilds the console screen, user and password titles from their base titles. When the
     * console is enabled, a missing user or password, or a bad port, produces a toast; a bad port
     * is replaced by the default and written into the port item. Missing credentials force the
     * switch off.
     */
    private void updateManagedConsolePrefSummary(boolean fromInitSummary) {
        PreferenceScreen consoleScreen = (PreferenceScreen) getPreferenceScreen().findPreference("manageConsoleScreen");
        TwoStatePreference enablePreference = (TwoStatePreference) consoleScreen.findPreference("manageConsoleEnable");
        EditTextPreference userPreference = (EditTextPreference) consoleScreen.findPreference("manageConsoleUser");
        EditTextPreference passwordPreference = (EditTextPreference) consoleScreen.findPreference("manageConsolePassword");
        EditTextPreference portPreference = (EditTextPreference) consoleScreen.findPreference("manageConsolePort");

        CharSequence screenSummary = getOriginTitle(consoleScreen);
        CharSequence userSummary = getOriginTitle(userPreference);
        CharSequence passwordSummary = getOriginTitle(passwordPreference);
        boolean enabled = enablePreference.isChecked();
        if (enabled) {
            boolean missingUser = userPreference.getText().isEmpty();
            boolean missingPassword = passwordPreference.getText().isEmpty();
            if (missingUser) {
                userSummary += " (missing user!)";
                // The screen title names only the first problem found: when the user is missing,
                // the password message is not added.
                screenSummary += " (off, missing user!)";
                Toast.makeText(getApplicationContext(), "Please enter user", Toast.LENGTH_LONG).show();
            } else {
                userSummary += " (" + userPreference.getText() + ")";
            }
            if (missingPassword) {
                passwordSummary += " (missing password!)";
                if (!missingUser) {
                    screenSummary += " (off, missing password!)";
                    Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_LONG).show();
                }
            } else {
                passwordSummary += " (****)";
            }
            // Non-numeric text makes parseInt throw, and the range check throws too so both cases
            // share one fallback. "80" (below 1024) and "50000" (above 49151) both end up on the
            // default port.
            long port = 0;
            try {
                port = Integer.parseInt(portPreference.getText());
                if (port < 1024 || port > 49151) {
                    throw new RuntimeException();
                }
            } catch (Exception ex) {
                port = SharedStore.PREF_MANAGE_CONSOLE_DEFPORT;
                Toast.makeText(getApplicationContext(), "Invalid port value '" + portPreference.getText() + "', should be 1025..49151. Using default " + port, Toast.LENGTH_LONG).show();
            }
            // The port title shows where the console is served: the host name of the local IP, or
            // "devicehost" when no local address is known, plus the port.
            if (port > 0) {
                portPreference.setText(Long.toString(port));
                String localAddr = NetworkUtil.instance().getLocalIpAddress().first;
                String srvAddr = !localAddr.isEmpty() ? NetworkUtil.instance().getHostName(localAddr) : "devicehost";
                portPreference.setTitle(getOriginTitle(portPreference) + " (http://" + srvAddr + ":" + port + ")");
            }
            if (missingPassword || missingUser) {
                enabled = false;
            } else if (port > 0) {
                screenSummary += " (on)";
                enabled = true;
            } else {
                screenSummary += " (off, can't bind to port)";
                enabled = false;
            }
            // setChecked also persists the switch, so turning it off here fires another change
            // event, and that event disables the console through updatePrefOnChange.
            enablePreference.setChecked(enabled);
        } else {
            screenSummary += " (off)";
        }
        consoleScreen.setTitle(screenSummary);
        userPreference.setTitle(userSummary);
        passwordPreference.setTitle(passwordSummary);
        // When called from a change event rather than the first walk, onContentChanged is called
        // so the displayed list reflects the new titles.
        if (!fromInitSummary) {
            onContentChanged();
        }
        // setEnable
        if (enabled) {
            // When the console ends up enabled, all four values are written back in one apply,
            // including a default port that replaced a bad one.
            SharedPreferences.Editor editor = consoleScreen.getSharedPreferences().edit();
            editor.putBoolean("manageConsoleEnable", true);
            editor.putString("manageConsoleUser", userPreference.getText());
            editor.putString("manageConsolePassword", passwordPreference.getText());
            editor.putString("manageConsolePort", portPreference.getText());
            editor.apply();
        }
    }

    /**
     * Seeds and wires the web-server items. Each helper skips an item that is absent from the XML,
     * except setWebServerPrefTls, which expects its three items to exist.
     */
    private void setWebServerPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        setWebServerPrefIpParameters();
        setWebServerPrefSwitchChangeListener(this, propertyStore, sharedStore);
        setWebServerPrefPortChangeListener(this, propertyStore, sharedStore);
        setWebServerPrefCounterChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterGoParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterStopParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefUseLocalPropertiesSwitchChangeListener(propertyStore, sharedStore);
        setWebServerPrefTls();
    }

    /**
     * The vendor match ignores case, and both checks also need the external-camera flag, so at
     * most one of the two sections is ever allowed.
     */
    private boolean isSonyAllowed(boolean useExternalCamera, String cameraVendor) {
        return useExternalCamera && "Sony".equalsIgnoreCase(cameraVendor);
    }

    private boolean isSeemetrixAllowed(boolean useExternalCamera, String cameraVendor) {
        return useExternalCamera && "Seemetrix".equalsIgnoreCase(cameraVendor);
    }

    /**
     * Sets the initial camera UI from stored values. One vendor gets its section plus full field
     * wiring, the other gets its section only, and any other state detaches both. The section that
     * is not wanted is removed before the other is added.
     */
    private void setupSonySectionVisibility(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        boolean useExt = sharedStore.isUseExternalCamera();
        String vendor = sharedStore.getCameraVendor();
        boolean allowSony = isSonyAllowed(useExt, vendor);
        boolean allowSeem = isSeemetrixAllowed(useExt, vendor);
        if (allowSony) {
            // Ensure Seemetrix removed
            ensureSeemetrixSectionRemoved();
            // Show Sony
            ensureSonySectionAdded();
            setSonyCameraPrefsParameters(propertyStore, sharedStore);
        } else if (allowSeem) {
            // Ensure Sony removed
            ensureSonySectionRemoved();
            // Show Seemetrix
            ensureSeemetrixSectionAdded();
        } else {
            // Hide both
            ensureSonySectionRemoved();
            ensureSeemetrixSectionRemoved();
        }
    }

    /**
     * Each ensure* method looks its key up and adds or removes the kept reference only when the
     * attachment state differs, so repeated calls are harmless. It does nothing if the group or
     * section was not found at startup.
     */
    private void ensureSonySectionAdded() {
        if (cameraGroupRef != null && sonySectionRef != null) {
            Preference existing = findPreference(KEY_SONY_SECTION);
            if (existing == null) {
                cameraGroupRef.addPreference(sonySectionRef);
            }
        }
    }

    private void ensureSonySectionRemoved() {
        if (cameraGroupRef != null && sonySectionRef != null) {
            Preference existing = findPreference(KEY_SONY_SECTION);
            if (existing != null) {
                cameraGroupRef.removePreference(sonySectionRef);
            }
        }
    }

    private void ensureSeemetrixSectionAdded() {
        if (cameraGroupRef != null && seemetrixSectionRef != null) {
            Preference existing = findPreference(KEY_SEEMETRIX_SECTION);
            if (existing == null) {
                cameraGroupRef.addPreference(seemetrixSectionRef);
            }
        }
    }

    private void ensureSeemetrixSectionRemoved() {
        if (cameraGroupRef != null && seemetrixSectionRef != null) {
            Preference existing = findPreference(KEY_SEEMETRIX_SECTION);
            if (existing != null) {
                cameraGroupRef.removePreference(seemetrixSectionRef);
            }
        }
    }

    /**
     * The listener runs before the new value is stored, so it starts from the stored flag and
     * vendor and replaces only the one being changed. It always returns true, so the change is
     * kept, and updatePrefOnChange then restarts the screen services.
     */
    private void setupSonyVisibilityReevaluation(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final Preference.OnPreferenceChangeListener listener = (preference, newValue) -> {
            boolean storedUseExt = sharedStore.isUseExternalCamera();
            String storedVendor = sharedStore.getCameraVendor();
            boolean useExt = storedUseExt;
            String vendor = storedVendor;
            String changedKey = preference.getKey();
            // A new value that is not a Boolean counts as off.
            if ("useExternalCamera".equals(changedKey)) {
                if (newValue instanceof Boolean) {
                    useExt = (Boolean) newValue;
                } else {
                    useExt = false;
                }
            } else if ("cameraVendor".equals(changedKey)) {
                vendor = String.valueOf(newValue);
            }

            boolean allowSony = isSonyAllowed(useExt, vendor);
            boolean allowSeem = isSeemetrixAllowed(useExt, vendor);

            if (allowSony) {
                ensureSeemetrixSectionRemoved();
                ensureSonySectionAdded();
                setSonyCameraPrefsParameters(propertyStore, sharedStore);
            } else if (allowSeem) {
                ensureSonySectionRemoved();
                ensureSeemetrixSectionAdded();
            } else {
                // Stop camera server if we are hiding Sony UI because condition no longer satisfied
                try {
                    if (storedUseExt && "Sony".equalsIgnoreCase(storedVendor)) {
                        cameraOpsExecutor.execute(() -> {
                            try {
                                sonyCameraManager.getValue().stop();
                            } catch (Throwable ignore) {
                            }
                        });
                    }
                } catch (Throwable ignore) {
                }
                ensureSonySectionRemoved();
                ensureSeemetrixSectionRemoved();
            }
            return true;
        };

        Preference uext = findPreference("useExternalCamera");
        Preference vend = findPreference("cameraVendor");
        if (uext != null) {
            uext.setOnPreferenceChangeListener(listener);
        }
        if (vend != null) {
            vend.setOnPreferenceChangeListener(listener);
        }
    }

    /**
     * Any of the five fields may be null if it is not in the section; every caller checks each one
     * before use.
     */
    private SonyPrefs findSonyPrefs(PreferenceCategory targetSection) {
        EditTextPreference deviceId = (EditTextPreference) targetSection.findPreference(KEY_SONY_DEVICE_ID);
        EditTextPreference clientId = (EditTextPreference) targetSection.findPreference(KEY_SONY_CLIENT_ID);
        EditTextPreference clientSecret = (EditTextPreference) targetSection.findPreference(KEY_SONY_CLIENT_SECRET);
        ListPreference hostIp = (ListPreference) targetSection.findPreference(KEY_SONY_HOST_IP);
        Preference startStop = targetSection.findPreference(KEY_SONY_START_STOP);
        return new SonyPrefs(targetSection, deviceId, clientId, clientSecret, hostIp, startStop);
    }

    /**
     * Fills the fields from the values in SharedStore. The host value is set before
     * populateSonyHostIpEntries replaces the list's choices.
     */
    private void loadSonySavedValues(SonyPrefs p, SharedStore sharedStore) {
        if (p.deviceId != null) p.deviceId.setText(sharedStore.getSonyDeviceId());
        if (p.clientId != null) p.clientId.setText(sharedStore.getSonyClientId());
        if (p.clientSecret != null) p.clientSecret.setText(sharedStore.getSonyClientSecret());
        if (p.hostIp != null) p.hostIp.setValue(sharedStore.getSonyHostIp());
    }

    /**
     * Replaces the host choices with the addresses from the player's address info, using each
     * address as both label and value. When nothing parses, the existing entries are kept.
     */
    private void populateSonyHostIpEntries(SonyPrefs p) {
        if (p.hostIp == null) return;
        String[] ips = parseIpListFromAddressInfo(AppContext.getInstance().getPlayerInfo().getAddressInfo());
        if (ips.length > 0) {
            p.hostIp.setEntries(ips);
            p.hostIp.setEntryValues(ips);
        }
    }

    /**
     * Strips one leading "[" and one trailing "]", splits on commas, trims the parts and drops
     * blank ones: "[a, ,b]" gives {"a", "b"}, and null or "[]" gives an empty array.
     */
    private static String[] parseIpListFromAddressInfo(String addressInfo) {
        String info = addressInfo != null ? addressInfo.trim() : "";
        if (info.startsWith("[")) info = info.substring(1);
        if (info.endsWith("]")) info = info.substring(0, info.length() - 1);
        if (info.isEmpty()) return new String[0];
        String[] parts = info.split(",");
        final List<String> result = new ArrayList<>();
        for (String part : parts) {
            if (part == null) continue;
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Each field listener stores its new value in the property store under the field key. It then
     * recomputes the start/stop state from the new value for its own field and the current text of
     * the others, because its own item still holds the old value at that point. Returning true
     * lets the framework store it too.
     */
    private void setupSonyFieldChangeListeners(SonyPrefs p, AndroidPropertyStore store, SharedStore sharedStore) {
        if (p.hostIp != null) {
            p.hostIp.setOnPreferenceChangeListener((preference, newValue) -> {
                // A null host choice is stored and checked as "", which disables the button.
                String hostIp = newValue != null ? newValue.toString() : "";
                store.putString(KEY_SONY_HOST_IP, hostIp);
                String deviceId = p.deviceId != null ? p.deviceId.getText() : null;
                String clientId = p.clientId != null ? p.clientId.getText() : null;
                String clientSecret = p.clientSecret != null ? p.clientSecret.getText() : null;
                updateSonyCameraUiEnabled(p.section, p.startStop, deviceId, clientId, clientSecret, hostIp);
                return true;
            });
        }
        if (p.deviceId != null) {
            p.deviceId.setOnPreferenceChangeListener((preference, newValue) -> {
                // String.valueOf turns a null value into the text "null", which counts as
                // non-empty in the button check.
                String deviceId = String.valueOf(newValue);
                store.putString(KEY_SONY_DEVICE_ID, deviceId);
                String clientId = p.clientId != null ? p.clientId.getText() : null;
                String clientSecret = p.clientSecret != null ? p.clientSecret.getText() : null;
                String hostIp = p.hostIp != null ? p.hostIp.getValue() : null;
                updateSonyCameraUiEnabled(p.section, p.startStop, deviceId, clientId, clientSecret, hostIp);
                return true;
            });
        }
        if (p.clientId != null) {
            p.clientId.setOnPreferenceChangeListener((preference, newValue) -> {
                String clientId = String.valueOf(newValue);
                store.putString(KEY_SONY_CLIENT_ID, clientId);
                String deviceId = p.deviceId != null ? p.deviceId.getText() : null;
                String clientSecret = p.clientSecret != null ? p.clientSecret.getText() : null;
                String hostIp = p.hostIp != null ? p.hostIp.getValue() : null;
                updateSonyCameraUiEnabled(p.section, p.startStop, deviceId, clientId, clientSecret, hostIp);
                return true;
            });
        }
        if (p.clientSecret != null) {
            p.clientSecret.setOnPreferenceChangeListener((preference, newValue) -> {
                String clientSecret = String.valueOf(newValue);
                store.putString(KEY_SONY_CLIENT_SECRET, clientSecret);
                String deviceId = p.deviceId != null ? p.deviceId.getText() : null;
                String clientId = p.clientId != null ? p.clientId.getText() : null;
                String hostIp = p.hostIp != null ? p.hostIp.getValue() : null;
                updateSonyCameraUiEnabled(p.section, p.startStop, deviceId, clientId, clientSecret, hostIp);
                return true;
            });
        }
    }

    /**
     * Start or stop is chosen by comparing the current title with the start label, ignoring case.
     * While the manager call runs on the camera thread, the button is disabled and shows the
     * action with an ellipsis. The result step flips title and summary on success, or puts back
     * the old ones with a failure toast, then re-enables the button.
     */
    private void setupSonyStartStopClick(SonyPrefs p, SharedStore sharedStore) {
        if (p.startStop == null) return;
        p.startStop.setOnPreferenceClickListener(pref -> {
            final boolean isStart = String.valueOf(pref.getTitle()).equalsIgnoreCase(getString(R.string.sony_action_start));
            pref.setEnabled(false);
            final CharSequence oldSummary = pref.getSummary();
            final CharSequence oldTitle = pref.getTitle();
            String actionText = getString(isStart ? R.string.sony_action_start : R.string.sony_action_stop) + "\u2026";
            pref.setSummary(actionText);
            pref.setTitle(actionText);
            // Weak references let the activity and the item be collected while the camera call is
            // still pending; if either is gone, the result is dropped.
            final WeakReference<Preference> prefRef = new WeakReference<>(pref);
            final WeakReference<SettingsActivity> actRef = new WeakReference<>(this);
            cameraOpsExecutor.execute(() -> {
                boolean ok = isStart ? sonyCameraManager.getValue().start() : sonyCameraManager.getValue().stop();
                SettingsActivity activity = actRef.get();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        Preference currentPref = prefRef.get();
                        if (currentPref == null) return;
                        if (ok) {
                            currentPref.setTitle(getString(isStart ? R.string.sony_action_stop : R.string.sony_action_start));
                            currentPref.setSummary(getString(isStart ? R.string.sony_status_running : R.string.sony_status_stopped));
                            Toast.makeText(activity.getApplicationContext(), getString(isStart ? R.string.sony_toast_started : R.string.sony_toast_stopped), Toast.LENGTH_SHORT).show();
                        } else {
                            currentPref.setTitle(oldTitle);
                            currentPref.setSummary(oldSummary);
                            Toast.makeText(activity.getApplicationContext(), getString(R.string.sony_operation_failed), Toast.LENGTH_LONG).show();
                        }
                        currentPref.setEnabled(true);
                    });
                }
            });
            return true;
        });
    }

    /**
     * Runs each time the camera section is shown, and returns early when it is detached. It fills
     * the fields, then the host choices, then the listeners, then the button state and its click
     * handler. Setting a listener replaces the previous one, so repeated calls don't stack
     * handlers.
     */
    private void setSonyCameraPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        PreferenceCategory section = (PreferenceCategory) findPreference(KEY_SONY_SECTION);
        if (section == null) return;
        SonyPrefs p = findSonyPrefs(section);
        loadSonySavedValues(p, sharedStore);
        populateSonyHostIpEntries(p);
        setupSonyFieldChangeListeners(p, propertyStore, sharedStore);
        String deviceId = p.deviceId != null ? p.deviceId.getText() : null;
        String clientId = p.clientId != null ? p.clientId.getText() : null;
        String clientSecret = p.clientSecret != null ? p.clientSecret.getText() : null;
        String hostIp = p.hostIp != null ? p.hostIp.getValue() : null;
        updateSonyCameraUiEnabled(section, p.startStop, deviceId, clientId, clientSecret, hostIp);
        setupSonyStartStopClick(p, sharedStore);
    }
    /**
     * Enable/disable the Sony Camera section and the Start/Stop button.
     */
    private void updateSonyCameraUiEnabled(PreferenceCategory section, Preference startStop, String deviceId, String clientId, String clientSecret, String hostIp) {
        // The section itself always stays enabled; only the button is gated. It needs all four
        // fields non-empty, so a blank client secret, for example, disables it.
        boolean enabled = true;
        if (section != null) {
            // Keep section enabled regardless; only the Start/Stop button is gated
            section.setEnabled(true);
        }
        enabled = !StringUtils.isEmpty(deviceId) && !StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientSecret) && !StringUtils.isEmpty(hostIp);
        if (startStop != null) {
            startStop.setEnabled(enabled);
            boolean running;
            // Title and summary follow the controller's running state, and an exception counts as
            // stopped.
            try { running = cameraServerController.getValue().isRunning(); } catch (Throwable t) { running = false; }
            startStop.setTitle(getString(running ? R.string.sony_action_stop : R.string.sony_action_start));
            startStop.setSummary(getString(running ? R.string.sony_status_running : R.string.sony_status_stopped));
        }
    }

    /**
     * Holds the camera section and its fields as found in the tree, and is passed between the
     * camera helpers; any field may be null.
     */
    public static class SonyPrefs {
        public final PreferenceCategory section;
        public final EditTextPreference deviceId;
        public final EditTextPreference clientId;
        public final EditTextPreference clientSecret;
        public final ListPreference hostIp;
        public final Preference startStop;
        public SonyPrefs(
                PreferenceCategory section,
                EditTextPreference deviceId,
                EditTextPreference clientId,
                EditTextPreference clientSecret,
                ListPreference hostIp,
                Preference startStop
        ) {
            this.section = section;
            this.deviceId = deviceId;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.hostIp = hostIp;
            this.startStop = startStop;
        }
    }

    /**
     * The load item opens the document picker. A password change stores the new value and restarts
     * the web server. A TLS toggle stores the flag and restarts with the stored port, or
     * SharedStore's port when none is stored.
     */
    private void setWebServerPrefTls() {
        findPreference(getString(R.string.pref_web_server_tls_load_keystore_key))
                .setOnPreferenceClickListener(preference -> openChooseWebServerKeystore());

        findPreference(getString(R.string.pref_web_server_tls_keystore_password_key))
                .setOnPreferenceChangeListener((preference, newValue) -> {
            propertyStore.putString(getString(R.string.pref_web_server_tls_keystore_password_key), (String) newValue);
            restartWebServer();
            return true;
        });

        findPreference(getString(R.string.pref_web_server_use_tls_key))
                .setOnPreferenceChangeListener((preference, newValue) -> {
            propertyStore.putBoolean(getString(R.string.pref_web_server_use_tls_key), (Boolean) newValue);
            Integer port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort());
            this.webServerServiceClient.getValue().restartWebServer(this, getWebServerParameters(port, propertyStore));
            return true;
        });
    }

    private void restartWebServer() {
        // Uses the stored port, or SharedStore's port when none is stored, together with the
        // current TLS flag and password.
        Integer port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort());
        this.webServerServiceClient.getValue().restartWebServer(this, getWebServerParameters(port, propertyStore));
    }

    @NonNull
    private File getKeystoreFile() {
        // A fixed path in the app's private files directory; the picked file is copied here, and
        // the fallback message tells the user this path.
        return new File(getFilesDir().getAbsolutePath() + "/web_server_keystore.bks");
    }

    /**
     * Deletes any previous keystore before returning the path. A failed delete is only logged, and
     * the later FileOutputStream then truncates the old file.
     */
    private File getKeystoreDestination() {
        File dest = getKeystoreFile();
        if (dest.exists()) {
            if (!dest.delete()) {
                appContext.getLogger().warn(this, "can't delete " + dest);
            }
        }
        return dest;
    }

    /**
     * Opens the system document picker for any MIME type under the tag "ChooseKeyStoreFile"; the
     * result reaches handleChooseWebServerKeystore through onActivityResult and the router. If the
     * picker can't be started, a system message gives the path for placing the file by hand, and
     * false is returned.
     */
    private boolean openChooseWebServerKeystore() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            this.activityCallbackRouter.startActivityForResult(intent, "ChooseKeyStoreFile", this::handleChooseWebServerKeystore);
            return true;
        } catch (Throwable t) {
            appContext.getLogger().warn(this, "error choosing keystore file", t);
            appContext.displaySystemMessage(null, "Keystore selection currently is not supported on this device, place manually in " + getKeystoreFile(), -290559);
        }

        return false;
    }

    private void handleChooseWebServerKeystore(String tag, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled pick changes nothing.
        if (resultCode == RESULT_OK) {
            Uri keystoreUri = data.getData();
            try {
                File dest = getKeystoreDestination();
                // Copies the chosen document byte for byte through a 1 KB buffer; read returns -1
                // at the end of the stream, which ends the loop. try-with-resources closes all
                // three handles even when an error occurs.
                try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(keystoreUri, "r", null);
                     InputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor()); OutputStream outputStream = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                // The item's title reports the outcome. Only a successful copy restarts the web
                // server; an IOException is logged and shown in the title.
                findPreference(getString(R.string.pref_web_server_tls_load_keystore_key)).setTitle("Choose Keystore ( Selected )");
                restartWebServer();
            } catch (IOException e) {
                AppContext.logger().error(this, "Cannot choose keystore file", e);
                e.printStackTrace();
                findPreference(getString(R.string.pref_web_server_tls_load_keystore_key)).setTitle("Choose Keystore ( Select error )");
            }
        }
    }

    /**
     * The IP item's summary shows the player's address info text as it is.
     */
    private void setWebServerPrefIpParameters() {
        Preference editPreference = findPreference(getString(R.string.pref_web_server_ip_key));
        if (editPreference != null) {
            editPreference.setSummary(AppContext.getInstance().getPlayerInfo().getAddressInfo());
        }
    }

    /**
     * The switch is seeded from SharedStore. Turning it on stores the flag and starts the service
     * with the stored port. Turning it off stops the service and also switches
     * use-local-properties off and stores false for it. Non-Boolean values are refused.
     */
    private void setWebServerPrefSwitchChangeListener(final SettingsActivity context, final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_switch_key));
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefWebServerEnabled());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    Boolean currentValue = (Boolean) newValue;
                    propertyStore.putBoolean("webServerDefaultEnabled", currentValue);
                    if (currentValue) {
                        Integer port = propertyStore.getInt("webServerDefaultPort", AppContext.getInstance().getSharedStore().getPrefWebServerPort());
                        this.webServerServiceClient.getValue().startWebServerService(context, getWebServerParameters(port, propertyStore));
                    } else {
                        this.webServerServiceClient.getValue().stopWebServerService(context);
                        setWebServerPrefDefaultState(propertyStore);
                    }
                    return true;
                }
                return false;
            });
        }
    }

    private WebServerParams getWebServerParameters(int port, AndroidPropertyStore propertyStore) {
        WebServerParams params = new WebServerParams(port);
        // TLS counts as off when nothing is stored.
        params.setUseTls(propertyStore.getBoolean(getString(R.string.pref_web_server_use_tls_key), false));
        params.setKeystorePassword(propertyStore.getString(getString(R.string.pref_web_server_tls_keystore_password_key)));

        return params;
    }

    private void setWebServerPrefPortChangeListener(final SettingsActivity context, final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_port_key));
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefWebServerPort()));
            // Accepts whole numbers from 0 to 65535. Other numbers are logged and refused;
            // non-numbers log a parse error and are refused. A valid port is stored and the server
            // restarted on it, so "8080" restarts on 8080 while "70000" changes nothing.
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int port = Integer.parseInt((String) newValue);
                    if (port < 0 || port > 65535) {
                        AppContext.logger().warn("SettingsActivity","incorrect port number");
                        return false;
                    }

                    propertyStore.putInt("webServerDefaultPort", port);
                    webServerServiceClient.getValue().restartWebServer(context, getWebServerParameters(port, propertyStore));
                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity","web server port parse error", e);
                    return false;
                }
            });
        }
    }

    private void setWebServerPrefCounterChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_key));
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefWebServerCounter()));
            // Any integer is accepted, including negatives; non-numbers are logged and refused, so
            // nothing is stored.
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int counter = Integer.parseInt((String) newValue);
                    propertyStore.putInt("webServerDefaultCounter", counter);
                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity","web server counter parse error", e);
                    return false;
                }
            });
        }
    }

    private void setWebServerPrefCounterGoParamChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_go_param_key));
        if (editPreference != null) {
            editPreference.setText(sharedStore.getPrefWebServerCounterGoParam());
            // The text is stored as entered, with no checks.
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                propertyStore.putString("webServerCounterGoParam", (String) newValue);
                return true;
            });
        }
    }

    private void setWebServerPrefCounterStopParamChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_stop_param_key));
        if (editPreference != null) {
            editPreference.setText(sharedStore.getPrefWebServerCounterStopParam());
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                propertyStore.putString("webServerCounterStopParam", (String) newValue);
                return true;
            });
        }
    }

    private void setWebServerPrefCounterParamChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_param_key));
        if (editPreference != null) {
            editPreference.setText(sharedStore.getPrefWebServerCounterParam());
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                propertyStore.putString("webServerCounterParam", (String) newValue);
                return true;
            });
        }
    }

    private void setWebServerPrefUseLocalPropertiesSwitchChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", (Boolean) newValue);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Called after the server is stopped: it switches use-local-properties off on screen and
     * stores false for it.
     */
    private void setWebServerPrefDefaultState(final AndroidPropertyStore propertyStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (switchPreference != null) {
            final boolean value = false;
            switchPreference.setChecked(value);
            propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", value);
        }
    }

    /**
     * Follows the web-server pattern: each field is seeded from SharedStore and its changes are
     * copied into the property store, and numeric fields refuse text that does not parse.
     */
    private void setThermometerPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        setThermometerPrefSwitchChangeListener(propertyStore, sharedStore);
        setThermometerPrefEventPrefixChangeListener(propertyStore, sharedStore);
        setThermometerPrefFeverThresholdChangeListener(propertyStore, sharedStore);
        setThermometerPrefReadingThresholdChangeListener(propertyStore, sharedStore);
        setThermometerPrefEventsPauseChangeListener(propertyStore, sharedStore);
    }

    private void setThermometerPrefSwitchChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_thermometer_switch_key));
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefThermometerEventsEnabled());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean("thermometerEventsIntegrationDefaultEnabled", (Boolean) newValue);
                    return true;
                }
                return false;
            });
        }
    }

    private void setThermometerPrefEventPrefixChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_prefix_key));
        if (editPreference != null) {
            editPreference.setText(sharedStore.getPrefThermometerEventsPrefix());
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                propertyStore.putString("thermometerEventsPrefix", (String) newValue);
                return true;
            });
        }
    }

    private void setThermometerPrefFeverThresholdChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_fever_threshold_key));
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsFeverThreshold()));
            // Float.parseFloat accepts decimals, so "37.5" is stored as 37.5, while text such as
            // "hot" is logged and refused.
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    float threshold = Float.parseFloat((String) newValue);
                    propertyStore.putFloat("feverThermometerThreshold", threshold);
                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity","thermometer fever threshold parse error", e);
                    return false;
                }
            });
        }
    }

    private void setThermometerPrefReadingThresholdChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_reading_threshold_key));
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsReadingThreshold()));
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    float threshold = Float.parseFloat((String) newValue);
                    propertyStore.putFloat("readingThermometerThreshold", threshold);
                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity", "thermometer reading threshold parse error", e);
                    return false;
                }
            });
        }
    }

    private void setThermometerPrefEventsPauseChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_events_pause_key));
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsPause()));
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // Only whole numbers are accepted; "1.5" is refused.
                    int pause = Integer.parseInt((String) newValue);
                    propertyStore.putInt("thermometerEventsPause", pause);
                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity","thermometer events pause parse error", e);
                    return false;
                }
            });
        }
    }

    /**
     * Opens the extra value editor screen from the item's click.
     */
    private void setExtraValuePrefParameters() {
        final Preference preference = findPreference(getString(R.string.pref_extra_info_key));
        if (preference != null) {
            preference.setOnPreferenceClickListener(preference1 -> {
                startActivity(SettingsExtraValueActivity.newIntent(SettingsActivity.this));
                return true;
            });
        }
    }

    private void setLocalConfigPrefParameters(final AndroidPropertyStore propertyStore) {
        Preference preference = findPreference(getString(R.string.pref_local_config_key));

        if (preference != null) {
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            // The external storage root is read once. Paths are stored relative to it, and the
            // dialog opens at the root plus the stored relative path.
            String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            preference.setSummary(getLocalConfigSummary(sharedStore));

            preference.setOnPreferenceClickListener(clickedPreference -> {
                SimpleFileDialog folderChooseDialog = new SimpleFileDialog(
                        SettingsActivity.this,
                        "FolderChoose",
                        dir -> {
                            // Keeps the part after the storage root and adds a slash: root "/x"
                            // and choice "/x/cfg" give "/cfg/". The summary is then refreshed from
                            // SharedStore.
                            String chosenDir = dir.substring(dir.lastIndexOf(extDir) + extDir.length()) + "/";
                            propertyStore.putString("localConfigPath", chosenDir);
                            preference.setSummary(getLocalConfigSummary(sharedStore));
                        }
                );
                folderChooseDialog.chooseFileOrDirectory(extDir + sharedStore.getLocalConfigPath());
                return true;
            });
        }
    }

    private String getLocalConfigSummary(SharedStore sharedStore) {
        final String configPath = sharedStore.getLocalConfigPath();
        // "/evbetia" is removed for display only: "/evbetia/cfg/" gives "/cfg/".
        return !TextUtils.isEmpty(configPath) && configPath.contains("/evbetia") ?
                configPath.replace("/evbetia", "") :
                configPath;
    }

    private void setWebViewPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        setWebViewPrefTrustAllSsl(propertyStore, sharedStore);
        setWebViewPrefCustomUserAgent(propertyStore);
    }

    private void setWebViewPrefTrustAllSsl(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_webview_trust_ssl_key));
        if (switchPreference != null) {
            // The switch is seeded from SharedStore, and each Boolean change is copied to the
            // property store; other values are refused.
            switchPreference.setChecked(sharedStore.getPrefWebViewTrustAllSSL());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    Boolean currentValue = (Boolean) newValue;
                    propertyStore.putBoolean("webviewTrustAllSSL", currentValue);
                    return true;
                }
                return false;
            });
        }
    }

    private void setWebViewPrefCustomUserAgent(final AndroidPropertyStore propertyStore) {
        final EditTextPreference preference = (EditTextPreference) findPreference("pref_webview_custom_user_agent_key");
        if (preference != null) {
            // The text is stored as entered. An empty value shows "Default User Agent" in the
            // summary, and anything else shows "Custom User Agent".
            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                final String newValueStr = (String) newValue;
                propertyStore.putString("webviewCustomUserAgent", newValueStr);
                if (!TextUtils.isEmpty(newValueStr)) {
                    preference1.setSummary("Custom User Agent");
                } else {
                    preference1.setSummary("Default User Agent");
                }
                return true;
            });
        }
    }

    /**
     * Rechecks device ownership 3000 ms later on the UI thread and enables the delete item only if
     * the app still holds it.
     */
    private void refreshDeviceOwnerState() {
        appContext.runOnUIThread(() -> {
            Preference preference = findPreference("pref_delete_device_owner_key");
            if (preference != null) {
                preference.setEnabled(DeviceAdminHelper.isDeviceOwner(getApplicationContext()));
            }
        }, 3000);
    }

    /**
     * The delete item is enabled only when device ownership is supported and the app currently
     * holds it; without support, no click handler is attached. A click clears ownership and
     * disables the item; 3000 ms later it reports success, or warns and re-enables the item if
     * ownership is still set. An error while clearing shows a toast and leaves the item as it was.
     */
    private void setDeviceOwnerPrefsParameters() {
        final Preference preference = findPreference("pref_delete_device_owner_key");
        if (preference != null) {
            boolean isSupported = DeviceAdminHelper.isDeviceOwnerSupported();
            preference.setEnabled(isSupported && DeviceAdminHelper.isDeviceOwner(getApplicationContext()));
            if (!isSupported) {
                return;
            }
            preference.setOnPreferenceClickListener(preference1 -> {
                try {
                    DeviceAdminHelper.clearDeviceOwner(appContext);
                } catch (Exception e) {
                    this.toast.error.show(e.getMessage(), e);
                    return true;
                }
                preference1.setEnabled(false);
                refreshDeviceOwnerState();
                appContext.runOnUIThread(() -> {
                    if (DeviceAdminHelper.isDeviceOwner(getApplicationContext())) {
                        toast.warn.show("Device owner cleared but admin status is still set");
                        preference1.setEnabled(true);
                    } else {
                        toast.success.show("Device owner cleared");
                    }
                }, 3000);
                return true;
            });
        }
    }

    private void setUseLocalPropertiesPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference("useLocalProperties");
        if (switchPreference != null) {
            // Seeded from SharedStore; each Boolean change is copied into the property store, and
            // other values are refused.
            switchPreference.setChecked(sharedStore.getPrefUseLocalProperties());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean("useLocalProperties", (Boolean) newValue);
                    return true;
                }
                return false;
            });
        }
    }

    private void setResetNextItemCountdownParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference("resetNextItemCountdown");
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefResetNextItemCountdown());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean("resetNextItemCountdown", (Boolean) newValue);
                    return true;
                }
                return false;
            });
        }
    }

    private void setSerialEventsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        setSerialEventsVendorIdParameters(propertyStore, sharedStore);
        setSerialEventsProductIdParameters(propertyStore, sharedStore);
    }

    private void setSerialEventsVendorIdParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference("serialEventsVendorId");
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefSerialEventsVendorId()));
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // Parsed as a decimal integer, so "1234" is stored while "0x1A" is refused
                    // without any log entry.
                    int vendorId = Integer.parseInt((String) newValue);
                    propertyStore.putInt("prefSerialEventsVendorId", vendorId);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }

    private void setSerialEventsProductIdParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        final EditTextPreference editPreference = (EditTextPreference) findPreference("serialEventsProductId");
        if (editPreference != null) {
            editPreference.setText(String.valueOf(sharedStore.getPrefSerialEventsProductId()));
            editPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int productId = Integer.parseInt((String) newValue);
                    propertyStore.putInt("prefSerialEventsProductId", productId);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }

    private void setOpenApiIntegrationSettingsActivity() {
        // Opens the custom API integration screen. The item is dereferenced directly, so it must
        // exist in the XML.
        findPreference("apiIntegrationSettings").setOnPreferenceClickListener(preference -> {
            Intent apiSettingsIntent = new Intent(this, CustomApiSettingsActivity.class);
            startActivity(apiSettingsIntent);
            return true;
        });
    }

    private void restoreSettingsDefaults() {
        PreferenceManager prefManager = getPreferenceManager();
        SharedPreferences prefs = prefManager.getSharedPreferences();
        // commit writes the cleared file synchronously before setDefaultValues runs. readAgain set
        // to true makes the XML defaults apply even if they were applied before, and recreate then
        // rebuilds the screen from the new values.
        prefs.edit().clear().commit();
        PreferenceManager.setDefaultValues(this, R.xml.settings, true);
        Toast.makeText(this, getString(R.string.restore_settings_defaults_done), Toast.LENGTH_SHORT).show();
        recreate();
    }

    /**
     * A non-static inner task: it holds the activity until it finishes, using it for the progress
     * dialog, its preferences and the result toast.
     */
    @SuppressLint("StaticFieldLeak")
    public class MoveCacheTask extends AsyncTask<String, Void, Void> {

        public Throwable exception = null;
        public ProgressDialog progress = new ProgressDialog(SettingsActivity.this);

        @Override
        public void onPreExecute() {
            // The dialog can't be cancelled, so it stays on screen until onPostExecute dismisses
            // it.
            progress.setTitle("Moving");
            progress.setMessage("Wait while moving old cache files to the new location...");
            progress.setCancelable(false);
            progress.show();
        }

        @SuppressLint("ApplySharedPref")
        @Override
        public Void doInBackground(String... strings) {
            try {
                // Exactly one location is expected. Any error, including a wrong argument count,
                // is kept in exception for onPostExecute instead of being thrown on the worker
                // thread.
                if (strings.length != 1) {
                    throw new RuntimeException("params size should be exactly 1");
                }
                String strLocation = strings[0];
                IAndroidAppContext ctx = AndroidAppContext.getInstance();
                ctx.getCacheManager().moveCacheDir(ctx.getCacheDirectory(strLocation));

                // The location is stored only after the move has succeeded. commit writes
                // synchronously, which is acceptable because this already runs off the UI thread.
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("cacheLocation", strLocation);
                edit.commit();
            } catch (Throwable t) {
                exception = t;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Runs on the UI thread. On success, the cache item reloads its value from storage so
            // it shows the new location.
            progress.dismiss();
            if (exception != null) {
                Toast.makeText(SettingsActivity.this, "Failed to move cache directory: " + exception.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                ((CacheLocationPreference) findPreference("cacheLocation")).onSetInitialValue(true, null);
            }
        }
    }
}
