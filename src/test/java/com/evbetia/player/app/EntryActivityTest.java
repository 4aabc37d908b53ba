/*
 * Drives the entry screen under Robolectric against a local HTTPS backend and checks where each
 * input leads. A typed key, or one passed in by the launcher, is stored in the shared store and
 * starts the viewer, while an empty key only raises a toast. Startup routing is checked, and
 * logging in is expected to fill the screen chooser from the server's answer. One BackendStandIn
 * serves the entry test resources for the whole class. After each test, Koin is stopped and
 * AppContext's instance is set back to null. The helper loggedIn points the settings at the
 * backend before building the activity, and waitFor polls because login runs over the network.
 */
package com.evbetia.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.stubs.BackendStandIn;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EntryActivityTest {

    /**
     * Shared by every test in the class; created once in startBackend and stopped once in
     * stopBackend.
     */
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Holds the TLS material that selfSignedTls creates; the result of mkdirs is ignored,
        // since it is false when the directory already exists from an earlier run.
        File dir = new File("target/entry-test");
        dir.mkdirs();
        // The resource path is relative to the working directory, hence the leading ..; the second
        // argument is the TLS setup built from dir.
        backend = new BackendStandIn(Paths.get("../src/test/resources/entry"), BackendStandIn.selfSignedTls(dir));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void endApp() {
        // Runs after every test, passed or failed, as JUnit always calls @After methods.
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void typedKeyIsStoredAndStartsTheViewer() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the key is typed.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.etScreenKey)).setText("lobby-key");
        entry.findViewById(R.id.btOk).performClick();

        // Asserted straight after the click with no looper idling, so the key is expected to be
        // stored synchronously.
        assertEquals("lobby-key", AppContext.sharedStore().getScreenKey());
        // getNextStartedActivity removes and returns the latest start recorded by the shadow
        // application, or null when nothing was started; emptyKeyIsRefused relies on that null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void keyFromTheLauncherOnANewIntentIsStoredAndPlayed() {
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        // newIntent hands the intent to the already resumed activity as onNewIntent; the key
        // arrives in the PLAYER_SCREEN_KEY_EXTRA extra, not through the text field.
        entry.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("PLAYER_SCREEN_KEY_EXTRA", "hall-key"));

        assertEquals("hall-key", AppContext.sharedStore().getScreenKey());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyKeyIsRefused() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.etScreenKey)).setText("");
        entry.findViewById(R.id.btOk).performClick();

        // The refusal can only be seen through this toast text and the absence of any started
        // activity.
        assertEquals("Please enter screen key", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void startupGoesToViewerOnlyWhenAutoStartHasAKey() {
        SharedStore store = AppContext.sharedStore();
        // Three cases in order: nothing set, auto start without a key, auto start with a key; only
        // the last one is expected to pick ViewerActivity.
        assertEquals(EntryActivity.class, App.getStartupActivity());
        store.setAutoStart(true);
        assertEquals(EntryActivity.class, App.getStartupActivity());
        store.setScreenKey("lobby-key");
        assertEquals(ViewerActivity.class, App.getStartupActivity());
    }

    @Test
    public void loginListsTheServersScreensByName() throws Exception {
        // This first entry screen is torn down before the login starts, so the test can check that
        // a destroyed screen is not updated by the login result.
        ActivityController<EntryActivity> closed = Robolectric.buildActivity(EntryActivity.class).setup();
        closed.pause().stop().destroy();
        EntryActivity entry = loggedIn();
        // a closed entry screen no longer hears of the login
        waitFor(() -> entry.findViewById(R.id.btChooseScreen).getVisibility() == View.VISIBLE);
        // Checked only after the live screen's button became visible, so by then the login result
        // had already been delivered.
        assertEquals(View.GONE, closed.get().findViewById(R.id.btChooseScreen).getVisibility());
        // The backend records every request; the login must have gone to a path ending in
        // Server/user/login, with the typed name in the query.
        waitFor(() -> backend.requests().stream().anyMatch(r -> r.path.endsWith("Server/user/login")
                && r.query.contains("login=demo")));

        entry.findViewById(R.id.btChooseScreen).performClick();
        // The click has just opened this popup, so it is the latest popup window known to the
        // shadow application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The list appears inside the popup only after more looper work, so the test waits until
        // the popup's first child is a ListView.
        waitFor(() -> ((android.view.ViewGroup) popup.getContentView()).getChildAt(0) instanceof ListView);
        ListView list = (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        // Items are compared through toString, and the order Hall then Lobby is expected from the
        // backend's screen list.
        assertEquals("Hall", list.getAdapter().getItem(0).toString());
        assertEquals("Lobby", list.getAdapter().getItem(1).toString());
    }

    @Test
    public void screenListOpensAgainAfterTheWindowClosedIt() throws Exception {
        EntryActivity entry = loggedIn();
        entry.findViewById(R.id.btChooseScreen).performClick();
        PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        waitFor(() -> ((android.view.ViewGroup) first.getContentView()).getChildAt(0) instanceof ListView);
        // the back key dismisses the window itself
        first.dismiss();
        entry.findViewById(R.id.btChooseScreen).performClick();
        PopupWindow second = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The second click must open a new popup that is showing, not reuse the dismissed one.
        assertTrue(second != first && second.isShowing());
    }

    /** The entry screen after logging in as demo on the stand-in. */
    private static EntryActivity loggedIn() throws Exception {
        // The same URL goes on both sides of the semicolon in serverConfiguration and into
        // signage.backend.app.ssl.
        String url = backend.url();
        AppContext.sharedStore().getSettings().putString("serverConfiguration", url + ";" + url);
        AppContext.sharedStore().getSettings().putString("signage.backend.app.ssl", url);
        // The settings are written before the activity is built, so it is created with the
        // backend's address already in place.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ((EditText) entry.findViewById(R.id.loginNameInput)).setText("demo");
        ((EditText) entry.findViewById(R.id.loginPasswordInput)).setText("secret");
        entry.findViewById(R.id.btLogin).performClick();
        // Returns as soon as the user service reports a login; callers still wait for any view
        // changes the login causes.
        waitFor(() -> AppContext.getInstance().getUserService().isLoggedIn());
        return entry;
    }

    /**
     * Polls up to 100 rounds, each sleeping 50 ms of real time for network threads and advancing
     * the paused main looper by 50 ms, about 5 s in all. A condition that turns true after 1.2 s
     * returns after about 24 rounds. The final assertTrue fails the test if the condition never
     * held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that is already true costs no
        // waiting.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
