/*
 * Runs UpgradeChecker against a local HTTPS backend and checks which files it fetches and what it
 * does with them. Each test points the upgrade settings at its own folder on that backend, queues
 * the support and versions files there, and compares the requests recorded after a saved index.
 * The cases are a newer version downloaded and handed to an installer app through an intent, an OS
 * override that pins the running version so nothing is downloaded, and an app installed from a
 * store, which the root upgrade helper refuses before any request.
 */
package com.evbetia.player.app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpgradeCheckerTest {

    /**
     * Shared by all tests and started once; its request log keeps growing, so each test saves the
     * log size before running the checker.
     */
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend's files and its self-signed certificate live under this build folder.
        File dir = new File("target/upgrade-test");
        dir.mkdirs();
        backend = new BackendStandIn(dir.toPath(), BackendStandIn.selfSignedTls(dir));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    /** The upgrade server is the stand-in's folder dir; each test has its own, so queued answers don't cross. */
    private IAndroidAppContext upgradeFromStandIn(String dir, String support, String versions) {
        // The support file is queued before the versions file; the request order asserted below
        // shows the checker reads it first.
        IPropertyStore settings = AppContext.sharedStore().getSettings();
        settings.putString("upgradeVersion", "latest");
        settings.putString("staticUpgradeServer", backend.url() + dir + "/");
        settings.putString("staticUpgradeVersionsFile", backend.url() + dir + "/versions.json");
        settings.putString("staticUpgradeVersionsSupportFile", backend.url() + dir + "/versions-support.json");
        backend.queue("/" + dir + "/versions-support.json", support);
        backend.queue("/" + dir + "/versions.json", versions);
        return (IAndroidAppContext) AppContext.getInstance();
    }

    /**
     * Sets build manufacturer, product and model and installs a package under the installer app's
     * name, so the checker takes the installer-app path whose intent targets that package's
     * MainActivity.
     */
    private static void minixWithInstallerApp() {
        ShadowBuild.setManufacturer("MINIX");
        ShadowBuild.setProduct("rk3566_x66i");
        ShadowBuild.setModel("rk3566");
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.evbetia.android.appinstaller";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installer);
    }

    /**
     * Lists "METHOD path" for each request recorded after index from, in arrival order.
     */
    private List<String> requested(int from) {
        return backend.requests().stream().skip(from).map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }

    @Test
    public void newerVersionIsDownloadedForTheInstallerApp() throws Exception {
        minixWithInstallerApp();
        Context ctx = RuntimeEnvironment.getApplication();
        // an override for older systems only: "latest" decides; 6.10 is newer than 6.9.21-1-1
        IAndroidAppContext app = upgradeFromStandIn("newer",
                "{\"osOverrides\":[{\"os\":\"Android\",\"osVersionBelow\":\"21\",\"version\":\"1.0.0\"}]}",
                "{\"latest\":\"6.10.0\"}");
        // The apk is fetched from the same folder under the name signage-rel-<version>.apk; its
        // body is the text "apk" so the cached copy can be compared.
        backend.queue("/newer/signage-rel-6.10.0.apk", "apk");
        int from = backend.requests().size();

        new UpgradeChecker(app).run();

        assertEquals(List.of("GET /newer/versions-support.json", "GET /newer/versions.json",
                "GET /newer/signage-rel-6.10.0.apk"), requested(from));
        // The download is saved in the cache directory with the nv-install_ prefix before the
        // name.
        File apk = new File(ctx.getCacheDir(), "nv-install_signage-rel-6.10.0.apk");
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        // The install is started as an activity carrying the custom update action.
        Intent install = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        assertEquals("evbetia.intent.action.UPDATE_APK", install.getAction());
        assertEquals("com.evbetia.android.appinstaller.MainActivity", install.getComponent().getClassName());
    }

    @Test
    public void osOverrideWinsAndTheSameVersionIsNotDownloaded() {
        minixWithInstallerApp();
        // The override matches because the limit of 99 lies above the SDK level, and its version
        // equals the running one, so the checker stops after the support file and never reads
        // versions.json, despite its latest being 7.0.0.
        IAndroidAppContext app = upgradeFromStandIn("override",
                "{\"osOverrides\":[{\"os\":\"Android\",\"osVersionBelow\":\"99\",\"version\":\"6.9.21-1-1\"}]}",
                "{\"latest\":\"7.0.0\"}");
        int from = backend.requests().size();

        new UpgradeChecker(app).run();

        assertEquals(List.of("GET /override/versions-support.json"), requested(from));
    }

    @Test
    public void rootUpgradeRefusesAnAppFromAStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Recording a store as the installer makes the checker issue no request at all, and Koin
        // provides the RootUpgradeHelper, which reports why.
        ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.android.vending");
        IAndroidAppContext app = upgradeFromStandIn("store", "{}", "{\"latest\":\"7.0.0\"}");
        int from = backend.requests().size();

        new UpgradeChecker(app).run();

        assertTrue(requested(from).isEmpty());
        IUpgradeHelper helper = KoinJavaComponent.get(IUpgradeHelper.class);
        assertTrue(helper instanceof RootUpgradeHelper);
        assertEquals("Not supported on this build", helper.getUnsupportedReason(ctx));
    }
}
