/*
 * Turns a Sony camera status into audience event names and stops the dedicated Sony camera server
 * when it is not wanted. generateEvents merges presence and viewer counts into adult male and
 * female totals and names one audience category. The URL and parser overrides supply the
 * configured camera IP and Sony parsing to the HTTP base class. run checks the shared store on
 * each call.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.camera.HTTPAudienceProvider
import com.evbetia.player.app.event.camera.IAudienceRresultParser
import com.evbetia.player.app.event.camera.ICameraStatus
import com.evbetia.player.util.Pair
import kotlin.math.max
import org.koin.java.KoinJavaComponent

class SonyAudienceProvider : HTTPAudienceProvider() {
  companion object { const val VENDOR = "Sony" }

  // Resolve controller lazily
  private val cameraServerController: Lazy<ICameraServerController> =
      KoinJavaComponent.inject(ICameraServerController::class.java)
  private val SONY_ADULT_FEMALE = "sony-adult-female"
  private val SONY_ADULT_MALE = "sony-adult-male"
  private val SONY_ADULT_FEMALE_GROUP = "sony-adult-female-group"
  private val SONY_ADULT_MALE_GROUP = "sony-adult-male-group"
  private val SONY_ADULT_MIXED_GROUP = "sony-adult-mixed-group"

  override fun getCameraURL(): String =
      "http://" + AppContext.getInstance().sharedStore.externalCameraIP + "/"

  /**
   * The status must be a SonyCameraStatus, because any other type makes this cast throw
   * ClassCastException.
   */
  override fun generateEvents(status: ICameraStatus): List<String> {
    val status = status as SonyCameraStatus
    val eventNames: MutableList<String> = ArrayList()
    val events = mutableListOf<Pair<String, Int>>()

    // Negative counts are clamped to zero before summing. For example, presence 2 and viewers -1
    // gives 2 males.
    val maleAdultcount =
        max(0, status.presenceAdultMales) + max(0, status.viewersAdultMales)
    val femaleAdultcount =
        max(0, status.presenceAdultFemales) + max(0, status.viewersAdultFemales)
    val totalAudience = maleAdultcount + femaleAdultcount

    // The branches are checked in order, so at most one event is added. For example, 1 male and 3
    // females matches the mixed group with 4, while 0 males and 3 females falls through to the
    // female group with 3.
    if (totalAudience >= 1) {
      when {
        maleAdultcount == 1 && femaleAdultcount == 0 -> { // Adult Male
          events.add(Pair(SONY_ADULT_MALE, maleAdultcount))
        }
        maleAdultcount == 0 && femaleAdultcount == 1 -> { // Adult Female
          events.add(Pair(SONY_ADULT_FEMALE, femaleAdultcount))
        }
        maleAdultcount > 0 && femaleAdultcount > 0 -> { // Adult Mix Group
          events.add(Pair(SONY_ADULT_MIXED_GROUP, totalAudience))
        }
        femaleAdultcount >= 2 -> { // Adult Female Only Group
          events.add(Pair(SONY_ADULT_FEMALE_GROUP, femaleAdultcount))
        }
        maleAdultcount >= 2 -> { // Adult Male Only Group
          events.add(Pair(SONY_ADULT_MALE_GROUP, maleAdultcount))
        }
      }
    }

    // Highest count first
    events.sortByDescending { it.second }

    // This keeps every name tied with the top count. Because at most one event is added above, the
    // result holds zero or one name.
    if (events.isNotEmpty()) {
      val maxValue = events[0].second
      for (element in events) {
        if (element.second >= maxValue) {
          eventNames.add(element.first)
        } else {
          break
        }
      }
    }

    return eventNames
  }

  override fun getParser(): IAudienceRresultParser = SonyParser()

  override fun run() {
    // Stop the dedicated Sony server when the camera is off or the vendor is not Sony
    val store = AppContext.getInstance().sharedStore
    val cameraOn = store.isUseExternalCamera
    val vendorSony = VENDOR.equals(store.cameraVendor, ignoreCase = true)

    // When the camera is on and the vendor is Sony, this method does nothing.
    if (!cameraOn || !vendorSony) {
      try {
        AppContext.logger()
            .info("SonyAudienceProvider", "Camera OFF or non-Sony vendor; stopping camera server if running")
        // Reading value resolves the controller from Koin on first use. Any failure there or in
        // stop is logged as a warning and swallowed.
        if (cameraServerController.value.isRunning()) {
          cameraServerController.value.stop()
          AppContext.logger().info("SonyAudienceProvider", "Stopped dedicated Sony camera server")
        }
      } catch (e: Throwable) {
        AppContext.logger().warn("SonyAudienceProvider", "Lifecycle error", e)
      }
    }
  }
}
