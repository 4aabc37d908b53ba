/*
 * Per-axis scale factors, horizontal in x and vertical in y.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

data class ImageFilterScaleFactors(
  val x: Float,
  val y: Float,
)
