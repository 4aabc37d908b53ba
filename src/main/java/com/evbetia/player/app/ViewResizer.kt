/*
 * Rotates a view by a quarter turn and swaps its layout width and height so the turned view covers
 * the area it had before.
 */
package com.evbetia.player.app

import android.view.ViewGroup
import com.evbetia.player.app.conf.AppContext
import kotlin.math.max
import kotlin.math.min

class ViewResizer {

    /**
     * Only exactly 90f or 270f move the pivot or resize; other angles only rotate. A view that has
     * not been laid out reads 0 by 0 and gets zero pivots.
     */
    fun rotateAndResizeView(rotationView: ViewGroup, rotation: Float) {

        val viewHeight = rotationView.height
        val viewWidth = rotationView.width
        val min = min(viewWidth, viewHeight)
        val max = max(viewWidth, viewHeight)

        if (viewHeight > viewWidth) {
            // Example: a view 1080 wide and 1920 tall at 90 gets pivot (540, 540); after the swap
            // to 1920 by 1080, turning about that point spans x 0 to 1080 and y 0 to 1920.
            if (rotation == 90f) {
                rotationView.pivotY = min / 2f
                rotationView.pivotX = min / 2f
            } else if (rotation == 270f) {
                rotationView.pivotY = max / 2f
                rotationView.pivotX = max / 2f
            }
        } else {
            if (rotation == 90f) {
                rotationView.pivotY = max / 2f
                rotationView.pivotX = max / 2f
            } else if (rotation == 270f) {
                rotationView.pivotY = min / 2f
                rotationView.pivotX = min / 2f
            }
        }

        rotationView.rotation = rotation
        val layoutParams = rotationView.layoutParams
        if (rotation == 90f || rotation == 270f) {
            //change height with width
            layoutParams.height = viewWidth
            layoutParams.width = viewHeight
            rotationView.layoutParams = layoutParams
        }

        AppContext.logger().debug(
            TAG, "rotateAndResizeView: height: $viewHeight, width: $viewWidth, " +
                "rotation: $rotation, pivotX: ${rotationView.pivotX}, pivotY: ${rotationView.pivotY}"
        )
    }

    companion object {
        private const val TAG = "ViewResizer"
    }
}
