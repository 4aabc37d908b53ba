/*
 * Plans a blur whose sigma may exceed what the intrinsic blur supports: it picks an intrinsic
 * radius and a downscaled size so that blurring the smaller copy matches the requested sigma on
 * each axis, returning null for non-positive sigmas.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import kotlin.math.min
import kotlin.math.roundToInt

internal data class LegacyBlurPlan(
  val intrinsicRadius: Float,
  val scaledWidth: Int,
  val scaledHeight: Int,
) {

  companion object {

    private const val MAX_INTRINSIC_SIGMA = 10.6f
    private const val MAX_INTRINSIC_RADIUS = 25f
    private const val MIN_INTRINSIC_RADIUS = 0.1f
    private const val INTRINSIC_SIGMA_SCALE = 0.4f
    private const val INTRINSIC_SIGMA_OFFSET = 0.6f

    // Sigmas beyond what the intrinsic blur supports are reached by blurring a downscaled copy.
    fun create(width: Int, height: Int, sigmaX: Float, sigmaY: Float): LegacyBlurPlan? {

      if (sigmaX <= 0f || sigmaY <= 0f) {
        return null
      }

      val clampedSigma = min(MAX_INTRINSIC_SIGMA, min(sigmaX, sigmaY))
      // The radius comes from the smaller sigma and is clamped to 0.1 through 25, e.g. sigma 20
      // gives (10.6 - 0.6) / 0.4 = 25.
      val intrinsicRadius = ((clampedSigma - INTRINSIC_SIGMA_OFFSET) / INTRINSIC_SIGMA_SCALE)
        .coerceIn(MIN_INTRINSIC_RADIUS, MAX_INTRINSIC_RADIUS)

      val intrinsicSigma = intrinsicRadius * INTRINSIC_SIGMA_SCALE + INTRINSIC_SIGMA_OFFSET
      // Each axis shrinks by intrinsicSigma / sigma, capped at 1 and never below 1 px, e.g. width
      // 1000 at sigma 20 gives 1000 * 10.6 / 20 = 530, while sigma 2 keeps the full size.
      val scaledWidth = maxOf(1, (width * min(1f, intrinsicSigma / sigmaX)).roundToInt())
      val scaledHeight = maxOf(1, (height * min(1f, intrinsicSigma / sigmaY)).roundToInt())

      return LegacyBlurPlan(
        intrinsicRadius = intrinsicRadius,
        scaledWidth = scaledWidth,
        scaledHeight = scaledHeight,
      )

    }

  }

}
