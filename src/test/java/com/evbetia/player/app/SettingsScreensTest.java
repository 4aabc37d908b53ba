/*
 * Opens the settings screens reached from the entry screen and checks how they act. The areas
 * covered are the preference list, the extra key/value editor, the custom API form with its test
 * call and polling, the debug zip upload, the management console switch and device owner removal.
 * A BackendStandIn serves the settings test resources for the whole class. Before each test
 * serverConfiguration is pointed at it, and afterwards Koin is stopped and AppContext reset.
 * Helpers chain the steps: openSettings clicks through the entry screen, click runs a preference's
 * listener and returns the started intent, open builds the activity an intent names, and await
 * polls for network answers.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.util.DeviceAdminHelper;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsScreensTest {

    /**
     * Created once before the first test and stopped after the last; every request it receives
     * stays recorded for sent to look up.
     */
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        File dir = new File("target/settings-test");
        dir.mkdirs();
        // Serves the settings test resources relative to the working directory, using TLS material
        // kept under dir.
        backend = new BackendStandIn(Paths.get("../src/test/resources/settings"), BackendStandIn.selfSignedTls(dir));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void pointAtBackend() {
        // Runs before every test builds an activity, so each screen reads the backend address; the
        // same URL is written on both sides of the semicolon.
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("serverConfiguration", backend.url() + ";" + backend.url());
    }

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /**
     * Returns the first recorded request whose path equals path exactly; if none arrived, it
     * throws AssertionError, which fails the test.
     */
    private static BackendStandIn.Request sent(String path) {
        return backend.requests().stream().filter(r -> r.path.equals(path)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within that window; no
     * real time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Up to 100 rounds of 100 ms real sleep plus 100 ms of looper time, about 10 s in all, then
     * asserts the condition so a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view, so the preference
     * must have a listener, or this throws NullPointerException; returns the intent that from
     * started, or null.
     */
    private static Intent click(Activity from, Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * The settings button on EntryActivity starts SettingsActivity, and the recorded intent is
     * replayed into a real SettingsActivity.
     */
    private static SettingsActivity openSettings() throws Exception {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.btSettings).performClick();
        SettingsActivity settings = open(shadowOf(entry).getNextStartedActivity());
        // 100 ms of looper time lets work posted during setup run before the caller reads the
        // preferences.
        idle(100);
        return settings;
    }

    @Test
    public void entryOpensSettingsAndItsScreens() throws Exception {
        SettingsActivity settings = openSettings();
        // AUTO shows the renderer type the selector picks for this device
        assertEquals("Rolling text renderer (Auto : OPENGL_SURFACE)", settings.findPreference("rollingTextRenderer").getTitle());
        // Each preference click must start exactly the activity class named in the check.
        assertTrue(open(click(settings, settings.findPreference("pref_extra_info_key"))) instanceof SettingsExtraValueActivity);
        assertTrue(open(click(settings, settings.findPreference("apiIntegrationSettings"))) instanceof CustomApiSettingsActivity);
    }

    @Test
    public void folderDialogClosesWhenTheSettingsScreenIsRecreated() throws Exception {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.btSettings).performClick();
        // The controller is kept, not just the activity, so that the screen can be recreated
        // below.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        // Shown through the framework FragmentManager under the tag folder, with a callback that
        // returns null.
        new OpenFileDialog(settings.get(), true, settings.get().getFilesDir(), folder -> null).show(settings.get().getFragmentManager(), "folder");
        // Commits the show now, so the dialog fragment exists before the activity is recreated.
        settings.get().getFragmentManager().executePendingTransactions();
        settings.recreate();
        idle(100);
        // The recreated activity has a new fragment manager, and it must not hold a fragment
        // tagged folder.
        assertNull(settings.get().getFragmentManager().findFragmentByTag("folder"));
    }

    @Test
    public void changedPreferencesAreReadByTheStoreAndInvalidOnesRefused() throws Exception {
        SettingsActivity settings = openSettings();
        SharedStore store = AppContext.sharedStore();
        ((EditTextPreference) settings.findPreference("startOnInactivityInterval")).setText("45");
        assertEquals(45_000L, store.getStartOnInactivityInterval());

        Preference vendor = settings.findPreference("serialEventsVendorId");
        // Change listeners are called directly, and false means the value is refused and not
        // saved; x12 is refused and 1234 is accepted and read back as an int.
        assertFalse(vendor.getOnPreferenceChangeListener().onPreferenceChange(vendor, "x12"));
        assertTrue(vendor.getOnPreferenceChangeListener().onPreferenceChange(vendor, "1234"));
        assertEquals(1234, store.getPrefSerialEventsVendorId());

        Preference port = settings.findPreference("pref_web_server_port_key");
        // 70000 is above 65535, the largest TCP port, so it is refused and the stored port stays
        // at 8088.
        assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, "70000"));
        assertEquals(8088, store.getPrefWebServerPort());
    }

    @Test
    public void consoleAsksForAUserTakesDefaultPortForInvalidOneAndStaysOffWithoutUser() throws Exception {
        // Both flags are set before the screen opens, so it starts with the console enabled but
        // with no user stored.
        AppContext.sharedStore().getSettings().putBoolean("debug", true);
        AppContext.sharedStore().getSettings().putBoolean("manageConsoleEnable", true);
        SettingsActivity settings = openSettings();
        TwoStatePreference enable = (TwoStatePreference) settings.findPreference("manageConsoleEnable");
        // Opening the screen with the console on and no user shows this toast and leaves the
        // switch unchecked.
        assertEquals("Please enter user", ShadowToast.getTextOfLatestToast());
        assertFalse(enable.isChecked());

        ((EditTextPreference) settings.findPreference("manageConsoleUser")).setText("admin");
        ((EditTextPreference) settings.findPreference("manageConsolePassword")).setText("secret");
        ((EditTextPreference) settings.findPreference("manageConsolePort")).setText("80");
        // Turned on only after user, password and port 80 are filled in.
        enable.setChecked(true);
        idle(200);
        SharedStore store = AppContext.sharedStore();
        assertTrue(store.isManageConsoleEnabled());
        // Port 80 is not kept; the store reports PREF_MANAGE_CONSOLE_DEFPORT instead.
        assertEquals(SharedStore.PREF_MANAGE_CONSOLE_DEFPORT, store.getManageConsolePort());

        ((EditTextPreference) settings.findPreference("manageConsoleUser")).setText("");
        idle(200);
        // Clearing the user must turn the switch off again once 200 ms of looper time has run.
        assertFalse(enable.isChecked());
    }

    @Test
    public void extraValuesRefuseEmptyKeyAndStoreAddedAndRemovedPairs() {
        SettingsExtraValueActivity extra = Robolectric.buildActivity(SettingsExtraValueActivity.class).setup().get();
        EditText key = extra.findViewById(R.id.key_edit_text);
        ((EditText) extra.findViewById(R.id.value_edit_text)).setText("A1");
        // With a value typed but no key, the add button stays disabled.
        assertFalse(extra.findViewById(R.id.add_button).isEnabled());
        key.setText(" site ");
        extra.findViewById(R.id.add_button).performClick();
        // The key is trimmed, so " site " is stored as site; the pairs are stored as JSON under a
        // list array.
        assertEquals("{\"list\":[{\"key\":\"site\",\"value\":\"A1\"}]}", AppContext.sharedStore().getCustomExtraInfo());

        key.setText("floor");
        ((EditText) extra.findViewById(R.id.value_edit_text)).setText("3");
        extra.findViewById(R.id.add_button).performClick();
        // Lets the RecyclerView lay out its rows, so that position 0 has a view holder to click.
        idle(100);
        RecyclerView rows = extra.findViewById(R.id.container);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        // After the row at position 0 is deleted, only the floor pair remains in the stored JSON.
        assertEquals("{\"list\":[{\"key\":\"floor\",\"value\":\"3\"}]}", AppContext.sharedStore().getCustomExtraInfo());
    }

    @Test
    public void customApiFormWithAHalfTypedBodyOrAClearedIntervalDoesNotCrash() throws Exception {
        CustomApiSettingsActivity api = Robolectric.buildActivity(CustomApiSettingsActivity.class).setup().get();
        // Clicked before any field is filled, so the fields below belong to the entry this click
        // opens.
        api.findViewById(R.id.add_button).performClick();
        ((EditText) api.findViewById(R.id.url)).setText(backend.url() + "customapi.json");
        // a GET sends no body, so a body still being typed doesn't matter
        ((EditText) api.findViewById(R.id.requestBodyEditText)).setText("{\"city\": ");
        api.findViewById(R.id.test_button).performClick();
        TextView result = api.findViewById(R.id.test_result);
        // Waits for the answer body containing temperature; the result text is expected to begin
        // with the HTTP status 200.
        await(() -> result.getText().toString().contains("temperature"));
        assertTrue(result.getText().toString().startsWith("200"));

        EditText interval = api.findViewById(R.id.refreshIntervalEditText);
        interval.setText("");
        api.findViewById(R.id.save_button).performClick();
        // Saving with an empty interval must set an error on the field instead of throwing.
        assertTrue(interval.getError() != null);
    }

    @Test
    public void customApiTestCallShowsTheBackendAnswerAndTheViewerPollsTheSavedApi() throws Exception {
        CustomApiSettingsActivity api = Robolectric.buildActivity(CustomApiSettingsActivity.class).setup().get();
        api.findViewById(R.id.add_button).performClick();
        ((EditText) api.findViewById(R.id.url)).setText(backend.url() + "customapi.json");
        api.findViewById(R.id.test_button).performClick();
        TextView result = api.findViewById(R.id.test_result);
        await(() -> result.getText().toString().contains("temperature"));
        assertTrue(result.getText().toString().startsWith("200"));

        ((EditText) api.findViewById(R.id.propertyKey)).setText("weather");
        ((EditText) api.findViewById(R.id.refreshIntervalEditText)).setText("60");
        // Saved with the property key weather and an interval of 60; the viewer below is expected
        // to poll this API.
        api.findViewById(R.id.save_button).performClick();
        AppContext.sharedStore().getSettings().putString("signage.backend.app.ssl", backend.url());
        // The viewer plays screen key api from the same backend, so the saved API is polled while
        // that screen runs.
        AppContext.sharedStore().setScreenKey("api");
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // the screen's content parameters show the polled answer under the API's property key
        await(() -> {
            // The model is null until the first screen loads, and the check returns false until
            // then.
            ScreenPlayerModel model = viewer.currentPlayerPresenter.getModel();
            ValueNode weather = model != null ? model.getContentParameters().get("@customapi").getChild("weather") : null;
            // Passes once the weather node under @customapi has a temperature child whose display
            // value is 21.
            return weather != null && weather.getChild("temperature") != null
                    && "21".equals(weather.getChild("temperature").getDisplayValue());
        });
    }

    @Test
    public void debugZipReachesTheBugReportServerAndItsIdShows() throws Exception {
        SettingsActivity settings = openSettings();
        // The listener is called with null as the preference argument.
        settings.findPreference("createDebugInfoZip").getOnPreferenceClickListener().onPreferenceClick(null);
        // peekNextStartedActivity looks without removing, so the getNextStartedActivity call below
        // still finds the intent.
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The zip file travels as a Serializable extra under BugReportActivity.EXTRA_ZIP.
        File zip = (File) intent.getSerializableExtra(BugReportActivity.EXTRA_ZIP);
        try (ZipFile entries = new ZipFile(zip)) {
            // At least one entry must be an info.json inside a folder in the zip.
            assertTrue(entries.stream().anyMatch(e -> e.getName().endsWith("/info.json")));
        }
        // replaceFirst drops the single trailing slash that backend.url() ends with, since
        // customapi.json is appended to it directly above.
        AppContext.sharedStore().getSettings().putString("signage.backend.bugreport", backend.url().replaceFirst("/$", ""));
        BugReportActivity report = open(intent);
        ((EditText) report.findViewById(R.id.userEditText)).setText("support");
        ((EditText) report.findViewById(R.id.passwordEditText)).setText("pw");
        report.findViewById(R.id.submitButton).performClick();
        TextView id = report.findViewById(R.id.reportIdEditText);
        // the stand-in answers the submit (with its login's session cookie) with bugreport/submit
        await(() -> id.getText().toString().equals("BR-7"));

        // The login body is compared as exact text, spacing included.
        assertEquals("{\"username\": \"support\", \"password\": \"pw\"}", sent("/api/auth/in").bodyText());
        // ISO-8859-1 maps each byte to exactly one char, so the zip's bytes can be searched for as
        // a substring of the request body.
        String body = new String(sent("/bugreport/submit").body, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains(new String(Files.readAllBytes(zip.toPath()), StandardCharsets.ISO_8859_1)));
    }

    /**
     * Records the package that the program asks to clear as device owner.
     */
    @Implements(DevicePolicyManager.class)
    public static class ShadowClearingDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * Static so that the test can read what the framework passed to the shadow; it is not
         * reset between tests.
         */
        static String cleared;

        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            // Replaces the shadow's behaviour and only records the package name.
            cleared = packageName;
        }
    }

    @Test
    @Config(shadows = ShadowClearingDevicePolicyManager.class)
    public void removeDeviceOwnerClearsTheAppsPackageWhoseReceiverTheManifestNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Asks for receivers of ACTION_DEVICE_ADMIN_ENABLED in this app's package and takes the
        // first; get(0) throws if the manifest declares none.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(new Intent(
                DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()), 0).get(0).activityInfo;
        ComponentName admin = new ComponentName(receiver.packageName, receiver.name);
        // the component that dpm set-device-owner is given
        assertEquals(admin, ComponentName.unflattenFromString(DeviceAdminHelper.getAdminReceiverComponent()));
        // Made active admin and then device owner before the settings open, so the remove
        // preference is expected to be enabled.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        Preference remove = openSettings().findPreference("pref_delete_device_owner_key");
        assertTrue(remove.isEnabled());
        remove.getOnPreferenceClickListener().onPreferenceClick(remove);
        // The click must ask to clear this app's own package as device owner.
        assertEquals(app.getPackageName(), ShadowClearingDevicePolicyManager.cleared);
    }
}
