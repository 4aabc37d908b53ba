package com.evbetia.player.ui.view

/**
 * Applies an image filter attribute to [IFileImageView] without reparsing an
 * unchanged value or repeating invalid-value reports for the same bad input.
 */
internal class ImageFilterBinding {
  private var initialized = false
  private var lastValue: String? = null
  private var parsed = ParsedImageFilter(ImageFilterChain.EMPTY, null)
  private val warnedInvalidValues = mutableSetOf<String>()

  /**
   * Returns a warning only the first time an invalid [value] is seen.
   */
  fun apply(value: String?, scaleX: Float, scaleY: Float, view: IFileImageView): String? {
    // The flag forces a parse on the first call even when value is null, because lastValue also
    // starts as null.
    if (!initialized || lastValue != value) {
      initialized = true
      lastValue = value
      parsed = ImageFilterParser.parse(value)
    }
    view.setImageFilterChain(parsed.chain, scaleX, scaleY)
    // Set.add returns false for an input already reported, so each bad value warns once; the set
    // is never cleared.
    return parsed.error?.takeIf { warnedInvalidValues.add(value.orEmpty()) }
  }
}
