package com.evbetia.player.app.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.evbetia.player.R
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AppContext
import com.evbetia.stubs.BackendStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import java.time.Duration
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowSettings

/**
 * Pairing against the backend stand-in (stubs/content/quickLink); its WebSocket URL is unset, so status comes
 * from the REST polling fallback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class OnboardingActivityTest {

    companion object {
        /**
         * Path of the status answers that the screen polls.
         */
        private const val STATUS = "/quickLink/api/status"
        private lateinit var tls: SSLContext

        @BeforeClass
        @JvmStatic
        fun makeTls() {
            val dir = File("target/onboarding-test")
            dir.mkdirs()
            tls = BackendStandIn.selfSignedTls(dir)
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    // one per test: the repository of an earlier test's app keeps polling its own
    private lateinit var backend: BackendStandIn

    // closed after each test, so that the App stops the status updates that a started activity begins
    private val activities = mutableListOf<ActivityController<*>>()

    @Before
    fun startBackend() {
        backend = BackendStandIn(Paths.get("../stubs/content"), tls)
    }

    @After
    fun endApp() {
        // Closing newest first undoes the activities in reverse order of start.
        activities.asReversed().forEach { it.close() }
        backend.stop()
        GlobalContext.stopKoin()
        AppContext.setInstance(null, true)
    }

    @Test
    fun entryButtonOpensPairingWithTheServersPinAndQr() {
        pointAt(backend.url())
        val entry = Robolectric.buildActivity(EntryActivity::class.java).setup().also { activities.add(it) }.get()
        val button = entry.findViewById<View>(R.id.quick_link_back_button)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The button's click starts OnboardingActivity, which is read back from the recorded next
        // started activity.
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)

        activities.add(Robolectric.buildActivity(OnboardingActivity::class.java, next).setup())
        waitFor { shown("48-29-13") }
        compose.onNodeWithContentDescription("QR code image").assertExists()
        // The connect request has to carry a deviceId.
        assertTrue(backend.requests().any { it.path == "/quickLink/api/connect" && it.query.contains("deviceId=") })
    }

    @Test
    fun pairedStatusStartsTheViewerWithThePairedScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        // A waiting status comes first; the second answer selects content and gives the screen
        // key.
        backend.queue(STATUS, """{"deviceId":"d","status":"WAITING_FOR_CONTENT_SELECTION","additionalProperties":{}}""")
        backend.queue(STATUS, """{"deviceId":"d","status":"CONTENT_SELECTED","additionalProperties":{"screenKey":"lobby-key"}}""")
        pointAt(backend.url())
        open()

        var next: Intent? = null
        waitFor {
            // Reading the next started activity takes it, so a null on later rounds keeps the one
            // already found.
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: next
            next?.component?.className == ViewerActivity::class.java.name
        }
        // The paired screen key from additionalProperties is stored in the shared store.
        assertEquals("lobby-key", AppContext.sharedStore().screenKey)
    }

    @Test
    fun expiredCodeShowsTheTtlDialog() {
        // A connect answer with a ttl of 1000 makes the code expire during the wait and brings up
        // the "Still there?" dialog.
        backend.queue("/quickLink/api/connect", """{"pinCode":"482913","loginUrl":"https://signage.example/q","ttl":1000}""")
        pointAt(backend.url())
        open()
        waitFor { shown("Still there?") }
    }

    @Test
    fun errorStatusesShowTheirStringAndTheExpiredDialog() {
        // Error 1001 shows its own string; the following error 010 then leads to the expired
        // dialog.
        backend.queue(STATUS, """{"deviceId":"d","status":"ERROR","additionalProperties":{"errorCode":"1001","errorMessage":"x"}}""")
        backend.queue(STATUS, """{"deviceId":"d","status":"ERROR","additionalProperties":{"errorCode":"010","errorMessage":"x"}}""")
        pointAt(backend.url())
        open()
        waitFor { shown(RuntimeEnvironment.getApplication().getString(R.string.onboarding_error_1001)) }
        waitFor { shown("This code has expired") }
    }

    @Test
    fun newCodeErrorShowsItsMessageBeforeTheExpiredDialog() {
        // Error 010 on its own first shows its message and then the expired dialog.
        backend.queue(STATUS, """{"deviceId":"d","status":"ERROR","additionalProperties":{"errorCode":"010","errorMessage":"x"}}""")
        pointAt(backend.url())
        open()
        waitFor { shown(RuntimeEnvironment.getApplication().getString(R.string.onboarding_error_010)) }
        waitFor { shown("This code has expired") }
    }

    @Test
    fun unreachableServerShowsTheNetworkBarAndMessage() {
        // Binding port 0 and closing the socket at once gives a local port that nothing listens
        // on.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        pointAt("https://127.0.0.1:$closed/")
        open()
        waitFor { shown("The server can't be reached. Next try in") }
        waitFor { shown(RuntimeEnvironment.getApplication().getString(R.string.onboarding_network_issue_loader_message)) }
    }

    @Test
    fun settingsResultsReachTheirOwnRequestsWithOrWithoutAPreregisteredLauncher() {
        pointAt(backend.url())
        open()
        val activity = activities.last().get() as OnboardingActivity
        val overlay = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        val accessibility = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        val results = mutableListOf<String>()
        // Both requests are made by id; each result must reach the callback of its own id, and
        // RESULT_OK is -1 while RESULT_CANCELED is 0.
        ActivityInvokerHolder.getInstance().startActivityForResult(overlay, "overlay") { id, code, _ -> results += "$id $code" }
        ActivityInvokerHolder.getInstance().startActivityForResult(accessibility, "accessibility") { id, code, _ -> results += "$id $code" }
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(accessibility, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("overlay -1", "accessibility 0"), results)
    }

    private fun pointAt(url: String) {
        AppContext.sharedStore().settings.putString("signage.backend.onboarding", url)
    }

    private fun open() {
        activities.add(Robolectric.buildActivity(OnboardingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)).setup())
    }

    /**
     * Matches text anywhere in any node, so a longer message that includes the text also counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) {
        // the sleeps give the server and IO threads real time; the looper's and Compose's clocks move by hand
        for (i in 0 until 1000) {
            compose.waitForIdle()
            if (condition()) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
        }
        // Checked once more so that a condition never met fails the test.
        assertTrue(condition())
    }
}
