/*
 * Turns a CSS-style filter string into an ordered chain of operations plus an optional error
 * message. parse walks the trimmed string with a cursor, matching one function call at a time.
 * parseOperation splits each argument into a number and unit, and the unit helpers convert it to
 * proportions, pixels or degrees. The first bad function stops parsing and yields an empty chain
 * with an error, so callers never get part of a chain.
 */
package com.evbetia.player.ui.view

import kotlin.ranges.coerceAtMost

/**
 * Converts a CSS filter chain into a validated, immutable [ImageFilterChain].
 *
 * Supported functions are `brightness`, `contrast`, `grayscale`, `saturate`,
 * `opacity`, `sepia`, `hue-rotate`, and `blur`; the chain is processed from
 * left to right.
 */
internal object ImageFilterParser {
  /**
   * The argument group excludes parentheses, so a nested call such as blur(calc(1px)) matches only
   * the inner call and fails as invalid syntax.
   */
  private val functionPattern = Regex("""([A-Za-z-]+)\s*\(\s*([^()]*)\s*\)""")
  private val valuePattern = Regex(
    """([+-]?(?:(?:\d+(?:\.\d*)?)|(?:\.\d+))(?:[eE][+-]?\d+)?)\s*(px|%|deg|grad|rad|turn)?""",
    RegexOption.IGNORE_CASE
  )

  /**
   * Parses [value] into an ordered [ImageFilterChain].
   *
   * Returns an empty chain for `none`, `null`, or a blank value. When the
   * syntax is malformed the returned result contains an error and an empty
   * chain instead of partially applied operations.
   */
  @JvmStatic
  fun parse(value: String?): ParsedImageFilter {
    val normalized = value?.trim()
    if (normalized.isNullOrEmpty() || normalized.equals("none", ignoreCase = true)) {
      return ParsedImageFilter(ImageFilterChain.EMPTY)
    }

    val operations = mutableListOf<ImageFilterOperation>()
    var index = 0
    while (index < normalized.length) {
      while (index < normalized.length && normalized[index].isWhitespace()) {
        index++
      }
      if (index == normalized.length) {
        break
      }
      val match = functionPattern.find(normalized, index)
      // find may match further along the string, so the match must begin at the cursor; for
      // example, "x blur(1px)" fails at index 0.
      if (match == null || match.range.first != index) {
        return invalid("invalid filter syntax at index $index")
      }
      val functionName = match.groupValues[1]
      val argument = match.groupValues[2].trim()
      // The lookup ignores case, but the error message keeps the name as written.
      val operation = parseOperation(functionName.lowercase(), argument)
        ?: return invalid("invalid $functionName filter at index $index")
      operations += operation
      // Moves past the closing parenthesis; no separator is needed, so "blur(1px)sepia(1)" also
      // parses.
      index = match.range.last + 1
    }

    return ParsedImageFilter(ImageFilterChain(operations))
  }

  private fun parseOperation(name: String, argument: String): ImageFilterOperation? {
    // The whole trimmed argument must be one number with an optional unit, so an empty argument or
    // a comma list returns null.
    val valueMatch = valuePattern.matchEntire(argument) ?: return null
    val number = valueMatch.groupValues[1].toFloatOrNull() ?: return null
    if (!number.isFinite()) {
      return null
    }
    // The unit is lowercased because valuePattern ignores case, so "50PX" acts like "50px"; a
    // missing unit becomes null.
    val unit = valueMatch.groupValues[2].lowercase().takeIf { it.isNotEmpty() }

    return when (name) {
      "blur" -> parseLength(number, unit)?.let { ImageFilterOperation.Blur(it) }
      "brightness" -> parsePercentage(number, unit, clampToOne = false)
        ?.let { ImageFilterOperation.Brightness(it) }
      "contrast" -> parsePercentage(number, unit, clampToOne = false)
        ?.let { ImageFilterOperation.Contrast(it) }
      "grayscale" -> parsePercentage(number, unit, clampToOne = true)
        ?.let { ImageFilterOperation.Grayscale(it) }
      "saturate" -> parsePercentage(number, unit, clampToOne = false)
        ?.let { ImageFilterOperation.Saturate(it) }
      "sepia" -> parsePercentage(number, unit, clampToOne = true)
        ?.let { ImageFilterOperation.Sepia(it) }
      "hue-rotate" -> parseAngle(number, unit)?.let { ImageFilterOperation.HueRotate(it) }
      "opacity" -> parsePercentage(number, unit, clampToOne = true)
        ?.let { ImageFilterOperation.Opacity(it) }
      else -> null
    }
  }

  /**
   * A unitless length is allowed only for zero: blur(0) gives 0, while blur(3) is invalid.
   */
  private fun parseLength(value: Float, unit: String?): Float? =
    if (value >= 0f && (unit == "px" || (unit == null && value == 0f))) value else null

  private fun parsePercentage(value: Float, unit: String?, clampToOne: Boolean): Float? {
    if (value < 0f) {
      return null
    }
    val ratio = when (unit) {
      "%" -> value / 100f
      null -> value
      else -> return null
    }
    // For example, grayscale(250%) gives 2.5, which is capped to 1.0, while brightness keeps 2.5.
    return if (clampToOne) ratio.coerceAtMost(1f) else ratio
  }

  private fun parseAngle(value: Float, unit: String?): Float? =
    when (unit) {
      // A bare number counts as an angle only when it is zero; 100grad gives 90 degrees and
      // 0.5turn gives 180.
      null -> if (value == 0f) value else null
      "deg" -> value
      "grad" -> value * 0.9f
      // degrees per radian
      "rad" -> value * 57.29578f
      "turn" -> value * 360f
      else -> null
    }

  private fun invalid(error: String): ParsedImageFilter =
    ParsedImageFilter(ImageFilterChain.EMPTY, error)
}
