/*
 * Maps a slideshow view's rectangle into a root view's coordinates, accounting for each ancestor's
 * position, scroll and transform. It also derives per-axis downscale factors that keep a raster of
 * those bounds within a maximum size. resolve builds local-to-global matrices for both views,
 * inverts the root's matrix and concatenates the two. It returns a copy of fallback when the
 * slideshow is unsized, is not below root, or the root's matrix cannot be inverted.
 */
package com.evbetia.player.platform.impl.ui.view

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import kotlin.jvm.JvmStatic

internal object SlideshowBackgroundBounds {
    @JvmStatic
    fun resolve(root: View, slideshow: View, fallback: RectF): RectF {
        // The ancestor search starts at the slideshow's parent, so passing the same view as both
        // root and slideshow returns fallback.
        if (root !is ViewGroup || slideshow.width <= 0 || slideshow.height <= 0 || !isDescendant(root, slideshow)) {
            return RectF(fallback)
        }
        val rootMatrix = Matrix().also { root.transformMatrixToGlobalCompat(it) }
        val inverseRootMatrix = Matrix()
        // A singular matrix, for example from an ancestor scaled to 0, has no inverse.
        if (!rootMatrix.invert(inverseRootMatrix)) {
            return RectF(fallback)
        }

        val slideshowMatrix = Matrix().also { slideshow.transformMatrixToGlobalCompat(it) }
        // setConcat applies slideshowMatrix first, taking points from slideshow-local to global
        // and then from global to root-local.
        val slideshowToRoot = Matrix().apply { setConcat(inverseRootMatrix, slideshowMatrix) }
        val localBounds = RectF(0f, 0f, slideshow.width.toFloat(), slideshow.height.toFloat())
        // mapRect stores the axis-aligned box around the transformed corners, so a rotated
        // slideshow yields its enclosing bounds.
        slideshowToRoot.mapRect(localBounds)
        return localBounds
    }

    @JvmStatic
    fun rasterScaleForSize(bounds: RectF, maxWidth: Float, maxHeight: Float): PointF {
        return PointF(
            rasterScale(bounds.width(), maxWidth),
            rasterScale(bounds.height(), maxHeight)
        )
    }

    private fun rasterScale(size: Float, maxSize: Float): Float {
        // The negated comparison also catches NaN, so degenerate sizes get a factor of 1.
        if (!(size > 0f)) return 1f
        // The factor never upscales and never goes negative. For example, size 4000 with max 2000
        // gives 0.5, and size 1000 gives 1.
        return minOf(1f, maxSize.coerceAtLeast(0f) / size)
    }

    private fun View.transformMatrixToGlobalCompat(matrix: Matrix) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            transformMatrixToGlobalApi29(matrix)
        } else {
            transformMatrixToGlobalLegacy(this, matrix)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun View.transformMatrixToGlobalApi29(matrix: Matrix) {
        transformMatrixToGlobal(matrix)
    }

    /**
     * Recursing before the preTranslate calls applies the outermost ancestor's steps first. The
     * result maps view-local points into the coordinates of the topmost View.
     */
    private fun transformMatrixToGlobalLegacy(view: View, matrix: Matrix) {
        val parent = view.parent
        if (parent is View) {
            transformMatrixToGlobalLegacy(parent, matrix)
            // A child is positioned within its parent's scrolled content, so the parent's scroll
            // is subtracted before the child's offset is added.
            matrix.preTranslate(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
        }
        matrix.preTranslate(view.left.toFloat(), view.top.toFloat())
        if (!view.matrix.isIdentity) {
            matrix.preConcat(view.matrix)
        }
    }

    /**
     * Walks the parent chain until it reaches a parent that is not a View.
     */
    private fun isDescendant(possibleAncestor: ViewGroup, view: View): Boolean {
        var parent = view.parent
        while (parent is View) {
            if (parent === possibleAncestor) {
                return true
            }
            parent = parent.getParent()
        }
        return false
    }
}
