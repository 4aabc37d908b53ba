package com.evbetia.player.ui.view

/**
 * Ordered list of image filter operations parsed from a single declaration.
 *
 * The chain keeps its own copy of the operations, in the same order as in the
 * original declaration; order matters because multiple filters compose.
 */
internal class ImageFilterChain(
  operations: List<ImageFilterOperation>
) {
  /**
   * Copying keeps later changes to the caller's list out of this chain.
   */
  val operations: List<ImageFilterOperation> = operations.toList()

  val isEmpty: Boolean
    get() = operations.isEmpty()

  /**
   * Operations are data classes, so two chains parsed from the same text compare equal.
   */
  override fun equals(other: Any?): Boolean =
    other is ImageFilterChain && operations == other.operations

  override fun hashCode(): Int = operations.hashCode()

  override fun toString(): String = "ImageFilterChain(operations=$operations)"

  companion object {
    /**
     * Exposed as a static field for Java callers.
     */
    @JvmField
    val EMPTY = ImageFilterChain(emptyList())
  }
}
