package com.evbetia.player.ui.view

/**
 * Individual renderer-agnostic image filter operations exposed by [IFileImageView].
 *
 * Every operation is expressed in a layout-independent way:
 * - brightness, contrast, grayscale, saturate, opacity, and sepia use CSS
 *   proportion values, where `1.0` means 100%;
 * - blur uses CSS pixels;
 * - hue rotation uses degrees.
 */
internal sealed interface ImageFilterOperation {
  /**
   * Amounts are not range-checked here. The parser caps grayscale, sepia and opacity at 1, while
   * brightness, contrast and saturate may exceed it. Hue angles are never normalized.
   */
  data class Brightness(val amount: Float) : ImageFilterOperation
  data class Contrast(val amount: Float) : ImageFilterOperation
  data class Grayscale(val amount: Float) : ImageFilterOperation
  data class Saturate(val amount: Float) : ImageFilterOperation
  data class HueRotate(val degrees: Float) : ImageFilterOperation
  data class Blur(val radiusPx: Float) : ImageFilterOperation
  data class Sepia(val amount: Float) : ImageFilterOperation
  data class Opacity(val amount: Float) : ImageFilterOperation
}
