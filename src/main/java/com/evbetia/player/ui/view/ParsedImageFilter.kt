package com.evbetia.player.ui.view

/**
 * Result of attempting to parse an image filter declaration.
 */
internal data class ParsedImageFilter(
  val chain: ImageFilterChain,
  val error: String? = null
) {
  /**
   * A failed parse still carries the empty chain, which callers can apply as is.
   */
  val isValid: Boolean
    get() = error == null
}
