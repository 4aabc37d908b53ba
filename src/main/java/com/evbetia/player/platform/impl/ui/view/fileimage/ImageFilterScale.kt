/*
 * Computes how many bitmap pixels span one output pixel for a given ImageView scale type, so
 * lengths given in view space can be converted into bitmap space; a non-positive output size
 * yields 1 on both axes.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.widget.ImageView
import kotlin.jvm.JvmStatic

object ImageFilterScale {

  @JvmStatic
  fun forBitmap(
    bitmapWidth: Int,
    bitmapHeight: Int,
    outputWidth: Int,
    outputHeight: Int,
    scaleType: ImageView.ScaleType,
  ): ImageFilterScaleFactors {

    if (outputWidth <= 0 || outputHeight <= 0) {
      return ImageFilterScaleFactors(1f, 1f)
    }

    val fitX = bitmapWidth.toFloat() / outputWidth
    val fitY = bitmapHeight.toFloat() / outputHeight

    return when (scaleType) {
      ImageView.ScaleType.FIT_XY -> {
        ImageFilterScaleFactors(fitX, fitY)
      }
      ImageView.ScaleType.CENTER_CROP -> {
        // The smaller ratio is used for CENTER_CROP, e.g. a 2000x1000 bitmap in a 500x500 view
        // gives fitX 4 and fitY 2, so both factors are 2.
        val uniform = minOf(fitX, fitY)
        ImageFilterScaleFactors(uniform, uniform)
      }
      else -> {
        // All other scale types take the larger ratio, 4 in the same example.
        val uniform = maxOf(fitX, fitY)
        ImageFilterScaleFactors(uniform, uniform)
      }
    }

  }

}
