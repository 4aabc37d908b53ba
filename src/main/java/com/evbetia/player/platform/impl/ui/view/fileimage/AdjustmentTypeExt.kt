package com.evbetia.player.platform.impl.ui.view.fileimage

import android.widget.ImageView
import com.evbetia.player.ui.view.AdjustmentType

/**
 * FIT keeps the whole image inside the view, FILL covers the view and crops, STRETCH ignores the
 * aspect ratio.
 */
fun AdjustmentType.toScaleType(): ImageView.ScaleType = when (this) {
    AdjustmentType.FIT -> ImageView.ScaleType.FIT_CENTER
    AdjustmentType.FILL -> ImageView.ScaleType.CENTER_CROP
    AdjustmentType.STRETCH -> ImageView.ScaleType.FIT_XY
}
