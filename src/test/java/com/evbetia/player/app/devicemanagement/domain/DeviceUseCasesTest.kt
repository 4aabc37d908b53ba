/*
 * Checks the device management use cases for each DeviceModel under Robolectric, with a plain
 * Application. A recording RootCommandRunner keeps every command and writes two bytes to the
 * quoted path of a screencap, so tests can check which commands ran and read the capture. Mute and
 * volume are read from the AudioManager shadow, and device owner state is set through the
 * DevicePolicyManager shadow. call runs a suspending block on the IO dispatcher while the test
 * thread idles the main looper, which service connections need before they are delivered. Results
 * are checked through failsWith, which tests the type of a Result's exception.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import com.amazon.ads.ema.service.DeviceManagementService
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnectorImpl
import com.evbetia.player.app.devicemanagement.data.BuildDeviceModelProvider
import com.evbetia.player.app.devicemanagement.data.DeviceManagementRepositoryImpl
import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.devicemanagement.data.ShellRootCommandRunner
import com.evbetia.player.app.devicemanagement.presentation.DeviceManagementViewModel
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.ScreenCaptureResult
import com.evbetia.player.util.DeviceAdminHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceUseCasesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The AudioManager shadow keeps real mute and volume state, so the tests can read back what a
     * use case changed.
     */
    private val audio = context.getSystemService(AudioManager::class.java)
    private val logger = AppContext.logger()
    /**
     * Unconfined runs the use cases' dispatched work inline on the test's runBlocking thread.
     */
    private val io = Dispatchers.Unconfined
    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty list.
     */
    private val commands = mutableListOf<String>()
    private val root = object : RootCommandRunner {
        override fun run(command: String): String {
            commands += command
            // screencap writes the image to the quoted path
            if (command.startsWith("screencap")) File(command.substringAfter('"').trimEnd('"')).writeBytes(byteArrayOf(1, 2))
            // Every command returns empty output.
            return ""
        }
    }

    // off the main thread, so that the main looper can deliver the service connection
    private fun <T> call(block: suspend () -> Result<T>): Result<T> {
        // async on IO keeps the block off the test thread, and the loop idles the main looper
        // until the job is done, so the await below does not block.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { job.await() }
    }

    /**
     * The Result's own text is the failure message, so a failing check shows what actually came
     * back.
     */
    private fun Result<*>.failsWith(type: Class<*>) = assertTrue("$this", type.isInstance(exceptionOrNull()))

    @Test
    fun vendorIsPickedFromBuildManufacturerBrandOrModel() {
        // Each row is manufacturer, brand and model with the expected model. Some rows match on
        // one field alone: the third on brand, the fifth on model, the eighth on brand. A row that
        // matches nothing expects null.
        listOf(
            listOf("Amazon", "Amazon", "AFTMM") to DeviceModel.AMAZON,
            listOf("rockchip", "rk", "x") to DeviceModel.MINIX,
            listOf("x", "MINIX", "NEO") to DeviceModel.MINIX,
            listOf("Sony", "Sony", "BRAVIA") to DeviceModel.SONY,
            listOf("x", "x", "Philips 10BDL") to DeviceModel.PHILIPS,
            listOf("Qbic", "x", "TD-1060") to DeviceModel.QBIC,
            listOf("TCL", "TCL", "x") to DeviceModel.TCL,
            listOf("x", "droidlogic", "x") to DeviceModel.GENIATECH,
            listOf("Google", "google", "Pixel") to null,
        ).forEach { (build, model) ->
            ShadowBuild.setManufacturer(build[0]); ShadowBuild.setBrand(build[1]); ShadowBuild.setModel(build[2])
            // A new provider for each row reads the ShadowBuild values just set, and the row is
            // the failure message.
            assertEquals(build.toString(), model, BuildDeviceModelProvider().deviceModel())
        }
    }

    @Test
    fun sonyPhilipsAndQbicAnswerEveryCommandUnsupported() = runBlocking {
        for (case in listOf(SonyDeviceUseCase(), PhilipsDeviceUseCase(), QbicDeviceUseCase())) {
            // All five commands must fail with UnsupportedOperationException for each of the three
            // use cases.
            listOf(case.restartDevice(), case.clearAppCache(), case.getScreenCapture(), case.setMuted(true),
                case.getVolumeLevel()).forEach { it.failsWith(UnsupportedOperationException::class.java) }
        }
    }

    @Test
    fun tclDsIsRefusedByTheLicenceCheckBeforeTouchingTheAudio() = runBlocking {
        // Covers no keys at all and a key under this package's name; both cases must be refused.
        for (keys in listOf(emptyMap(), mapOf(context.packageName to "key"))) {
            val tclDs = TclDsDeviceUseCase(ExtManagerTclDsDeviceController(context, context.packageName, keys), audio, logger, io)
            tclDs.setMuted(true).failsWith(SecurityException::class.java)
            tclDs.restartDevice().failsWith(SecurityException::class.java)
            tclDs.getScreenCapture().failsWith(SecurityException::class.java)
            // The refusal comes before any audio change, so the music stream stays unmuted.
            assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        }
    }

    @Test
    fun tclMutesAndUnmutesTheMusicStream() = runBlocking {
        val tcl = TclDeviceUseCase(audio, io)
        // The mute state is read back from the AudioManager shadow after each call.
        assertTrue(tcl.setMuted(true).isSuccess)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(tcl.setMuted(false).isSuccess)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun minixRunsRootCommandsWithoutDeviceAdminAndGeniatechUnmutesAudibly() = runBlocking {
        // the program's own runner finds no su at the device's paths here, as on an unrooted device
        assertThrows(IOException::class.java) { ShellRootCommandRunner().run("id") }
        // Passing null as the policy manager leaves the recording root runner as the way to
        // restart.
        val minix = MinixDeviceUseCase(context, DeviceManagementRepositoryImpl(context, logger, io), logger, root, null, audio, io)
        assertTrue(minix.restartDevice().isSuccess)
        // a screenshot action goes through the helper and the view model to a success with the saved image
        val geniatech = GeniatechDeviceUseCase(context, logger, root, null, audio, io)
        // Built from all eight use cases; the action below is sent for MINIX, so it reaches minix.
        val helper = DeviceManagementHelper(minix, AmazonDeviceUseCase(context, AmazonDeviceServiceConnectorImpl(context, logger), logger, io),
            SonyDeviceUseCase(), PhilipsDeviceUseCase(), QbicDeviceUseCase(), geniatech, TclDeviceUseCase(audio, io),
            TclDsDeviceUseCase(ExtManagerTclDsDeviceController(context, context.packageName, emptyMap()), audio, logger, io))
        val viewModel = DeviceManagementViewModel(helper, logger, io)
        // Unconfined runs the collector until it suspends in first(), so it is already listening
        // when the command below emits.
        val result = CoroutineScope(io).async { viewModel.actionResults.first() }
        viewModel.onServerCommandReceived(DeviceModel.MINIX, DeviceAction.GET_SCREEN_CAPTURE, "a1", "get_screen_capture")
        // The cast chain throws ClassCastException unless the result is a Success holding a
        // ScreenCaptureResult.
        val capture = (result.await().result as DeviceActionResult.Success<*>).data as ScreenCaptureResult
        assertEquals(listOf<Byte>(1, 2), File(capture.outputPath).readBytes().toList())
        assertEquals("image/png", capture.mimeType)
        // Only the word before the first space is compared: reboot from restartDevice, then
        // screencap from the capture.
        assertEquals(listOf("reboot", "screencap"), commands.take(2).map { it.substringBefore(' ') })

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        assertTrue(geniatech.setMuted(false).isSuccess)
        // The volume was set to 0 first, so unmuting must raise it to at least 1.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= 1)
    }

    @Test
    fun minixRebootsThroughTheActiveDeviceAdminInsteadOfRoot() = runBlocking {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // The !! fails the test if no admin component is found.
        val admin = DeviceAdminHelper.getAdminComponent(context)!!
        shadowOf(dpm).setActiveAdmin(admin)
        // Being active admin alone does not make the app device owner.
        assertFalse(DeviceAdminHelper.isDeviceOwner(context))
        shadowOf(dpm).setDeviceOwner(admin)
        assertTrue(DeviceAdminHelper.isDeviceOwner(context))
        val minix = MinixDeviceUseCase(context, DeviceManagementRepositoryImpl(context, logger, io), logger, root, dpm, audio, io)
        assertTrue(minix.restartDevice().isSuccess)
        // With device owner at the current API level, restarting sends no root command at all.
        assertEquals(emptyList<String>(), commands)

        // before API 24 the device admin can't reboot, so root does
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, and ReflectionHelpers overwrites it with M (23);
        // finally restores it even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            assertTrue(minix.restartDevice().isSuccess)
            assertTrue(GeniatechDeviceUseCase(context, logger, root, dpm, audio, io).restartDevice().isSuccess)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Below 24 both use cases rebooted through root, leaving exactly two reboot commands.
        assertEquals(listOf("reboot", "reboot"), commands.map { it.substringBefore(' ') })
    }

    @Test
    fun amazonTalksToTheEmaServiceOnlyWithItsPermission() {
        // Binding to that component returns the binder of a DeviceManagementService created here
        // in the test.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName("com.amazon.ads.ema.sys", DeviceManagementService::class.java.name),
            DeviceManagementService().onBind(null))
        val amazon = AmazonDeviceUseCase(context, AmazonDeviceServiceConnectorImpl(context, logger), logger, io)
        // COMMANDS is static and is cleared first, so commands from earlier tests do not count.
        DeviceManagementService.COMMANDS.clear()
        // Without the permission the call fails with SecurityException, and the service receives
        // nothing.
        call { amazon.restartDevice() }.failsWith(SecurityException::class.java)
        assertEquals(emptyList<String>(), DeviceManagementService.COMMANDS)

        shadowOf(context as Application).grantPermissions("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT")
        assertTrue(call { amazon.restartDevice() }.isSuccess)
        assertTrue(call { amazon.setMuted(true) }.isSuccess)
        assertTrue(call { amazon.setMuted(true) }.isSuccess)
        // Two setMuted(true) calls leave a single toggleMute, so the second call sends no command.
        assertEquals(listOf("rebootDevice 0", "toggleMute"), DeviceManagementService.COMMANDS)
        // A volume level of 10 is expected back from the bound service.
        assertEquals(10, call { amazon.getVolumeLevel() }.getOrNull())
    }
}
