/*
 * Combines an optional SVG path-data clip, scaled by the spec's factors, with an optional rounded
 * rectangle sized to the widget, and uses the result both to clip drawing and to answer hit tests.
 * update replaces the spec and size and reparses the path, while updateSize rebuilds only the
 * size-dependent rounded path. Both paths clear the cached hit region, and contains rebuilds it
 * lazily through the factory. Width and height start at zero, so clip and contains only give a
 * useful result after one of these calls has set a size.
 */
package com.evbetia.player.platform.impl.ui.view

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import androidx.core.graphics.PathParser
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.ui.view.RenderMaskSpec

internal class AndroidRenderMask @JvmOverloads constructor(
    private val hitRegionFactory: HitRegionFactory = DEFAULT_HIT_REGION_FACTORY
) {
    private val logger: ObjectLogger by lazy { Log.logger(this) }

    /**
     * Compared by equality in update, so applying an equal spec at the same size skips reparsing.
     */
    private var spec: RenderMaskSpec = RenderMaskSpec.EMPTY
    private var width = 0
    private var height = 0
    private var clipPath: Path? = null
    private var roundedCornerPath: Path? = null
    /**
     * Cache for contains. It is cleared on every rebuild and recreated on the first hit test
     * afterwards.
     */
    private var hitRegion: Region? = null
    /**
     * Limits the bounds warning to once per spec. Only update resets it, so resizes after a
     * warning stay silent.
     */
    private var warnedOutOfBounds = false

    /**
     * Empty means neither path exists. In that case clip does nothing and contains falls back to
     * the plain widget rectangle.
     */
    fun isEmpty(): Boolean {
        return clipPath == null && roundedCornerPath == null
    }

    fun update(newSpec: RenderMaskSpec, currentWidth: Int, currentHeight: Int) {
        if (spec == newSpec && width == currentWidth && height == currentHeight) {
            return
        }
        spec = newSpec
        width = currentWidth
        height = currentHeight
        // A new spec or size may warn again, even if the previous one already did.
        warnedOutOfBounds = false

        clipPath = parseClipPath(newSpec)
        rebuildSizeDependentPaths()
    }

    fun updateSize(newWidth: Int, newHeight: Int) {
        if (width == newWidth && height == newHeight) {
            return
        }
        width = newWidth
        height = newHeight
        rebuildSizeDependentPaths()
    }

    fun clip(canvas: Canvas) {
        if (isEmpty()) {
            return
        }
        // Consecutive clips intersect. The rectangle keeps an oversized path inside the widget,
        // and when both paths exist a pixel must lie in both to be drawn.
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        clipPath?.let(canvas::clipPath)
        roundedCornerPath?.let(canvas::clipPath)
    }

    fun contains(x: Float, y: Float): Boolean {
        if (isEmpty()) {
            // Half-open bounds: in a 100-wide widget, x = 99.5 is inside and x = 100 is outside.
            return x >= 0f && y >= 0f && x < width && y < height
        }
        // The region is cached only when the factory returns one. A null region makes the point
        // count as outside. Coordinates are truncated toward zero, so 10.9 tests pixel 10.
        return (hitRegion ?: hitRegionFactory.create(clipPath, roundedCornerPath, width, height)
            ?.also { hitRegion = it })
            ?.contains(x.toInt(), y.toInt())
            ?: false
    }

    private fun parseClipPath(maskSpec: RenderMaskSpec): Path? {
        if (!maskSpec.hasClipPath) {
            return null
        }
        return try {
            // The `!!` depends on hasClipPath being true only when clipPath is set.
            PathParser.createPathFromPathData(maskSpec.clipPath!!).also { path ->
                if (path.isEmpty) {
                    logger.warn("Invalid or empty SVG clipPath; rendering widget without SVG clipping")
                    // This non-local return makes parseClipPath yield null, so a path that parses
                    // empty is treated like no clip path at all.
                    return null
                }
                // Scale the parsed path by the spec's scale factors.
                path.transform(Matrix().apply { setScale(maskSpec.scaleX, maskSpec.scaleY) })
            }
        } catch (error: RuntimeException) {
            // Any RuntimeException from parsing or transforming is logged, and the mask continues
            // with rounded corners only.
            logger.warn("Invalid SVG clipPath; rendering widget without SVG clipping", error)
            null
        }
    }

    /**
     * Runs after every size or spec change. The bounds check reads the new size, and the hit
     * region is cleared so contains rebuilds it from the current paths.
     */
    private fun rebuildSizeDependentPaths() {
        roundedCornerPath = createRoundedCornerPath()
        warnIfPathExceedsWidgetBounds()
        hitRegion = null
    }

    private fun createRoundedCornerPath(): Path? {
        // A zero or negative size yields no rounded path. If there is also no clip path, the mask
        // becomes empty.
        if (!spec.hasRoundedCorners || width <= 0 || height <= 0) {
            return null
        }
        return Path().apply {
            // addRoundRect expects the radii as eight values, one x/y pair per corner.
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                spec.cornerRadii,
                Path.Direction.CW
            )
        }
    }

    /**
     * Only logs a warning; the path is never rescaled to fit the widget.
     */
    private fun warnIfPathExceedsWidgetBounds() {
        val path = clipPath ?: return
        if (warnedOutOfBounds || width <= 0 || height <= 0) {
            return
        }
        val bounds = RectF()
        // Bounds are measured after scaling. A path spanning 0..50 scaled by 2 spans 0..100 and
        // fits a 100-wide widget, but one spanning 0..51 would warn.
        @Suppress("DEPRECATION")
        path.computeBounds(bounds, true)
        if (bounds.left < 0f || bounds.top < 0f || bounds.right > width || bounds.bottom > height) {
            warnedOutOfBounds = true
            logger.warn(
                "SVG clipPath bounds $bounds exceed widget bounds ${width}x$height; " +
                    "the path will not be auto-fitted"
            )
        }
    }

    /**
     * Builds the region used by contains from the current paths and size. Returning null makes
     * every hit test miss.
     */
    fun interface HitRegionFactory {
        fun create(
            clipPath: Path?,
            roundedCornerPath: Path?,
            width: Int,
            height: Int
        ): Region?
    }

    companion object {
        // Intersects the clip and rounded-corner regions within the widget bounds.
        val DEFAULT_HIT_REGION_FACTORY = HitRegionFactory { clipPath, roundedCornerPath, width, height ->
            if (width <= 0 || height <= 0 || (clipPath == null && roundedCornerPath == null)) {
                return@HitRegionFactory null
            }
            // Clamps each path's region to the widget rectangle.
            val bounds = Region(0, 0, width, height)
            Region().also { region ->
                var hasConstraint = false
                clipPath?.let { path ->
                    region.setPath(path, bounds)
                    hasConstraint = true
                }
                // When both paths exist, the hit region is their intersection. With only the
                // rounded path, that path's region is used alone.
                roundedCornerPath?.let { path ->
                    val shape = Region().also { it.setPath(path, bounds) }
                    if (hasConstraint) {
                        region.op(shape, Region.Op.INTERSECT)
                    } else {
                        region.set(shape)
                    }
                }
            }
        }
    }
}
