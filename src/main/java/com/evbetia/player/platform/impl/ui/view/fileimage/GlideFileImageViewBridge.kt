/*
 * Loads an image file into the wrapped ImageView through Glide at the size the caller asks for,
 * and reports each load's outcome to an optional listener. A tint colour is kept apart from the
 * image and applied as a colour filter, both when it is set and again after each successful load.
 * Scale and adjustment settings map the player's own enums onto ImageView scale types, and destroy
 * clears the view's Glide request.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.ui.view.AdjustmentType
import com.evbetia.player.ui.view.IFileImageView
import com.evbetia.player.ui.view.IFileImageView.IImageLoadListener
import com.evbetia.player.ui.view.ScaleAlignment

class GlideFileImageViewBridge(private val imageView: ImageView): ViewBridge(imageView), IFileImageView {

    /**
     * Size last requested through loadImage, reported back as the original size; both are 0 before
     * any load.
     */
    var actualWidth: Int = 0
    var actualHeight: Int = 0

    /**
     * Null means no tint; the colour is kept so it can be reapplied after every successful load.
     */
    private var imageTintColor: Int? = null

    var loadListener: IImageLoadListener? = null

    var scaleTypeX: ScaleAlignment? = null
    var scaleTypeY: ScaleAlignment? = null

    override fun loadImage(path: String?, actualWidth: Int, actualHeight: Int, keepAspectRatio: Boolean) {
        this.actualHeight = actualHeight
        this.actualWidth = actualWidth
        AppContext.logger().debug(this, "loadImage. actualHeight: $actualHeight, actualWidth: $actualWidth")
        // The signature is the current time in milliseconds, so every call gets a new cache key
        // and Glide never serves this path from its caches; the override makes Glide decode to the
        // requested width and height.
        Glide.with(view)
                .load(path)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        // Reapplying here makes a freshly loaded image carry the stored tint
                        // colour.
                        applyImageTint()

                        loadListener?.onSuccess(this@GlideFileImageViewBridge)

                        // Returning false lets Glide go on to set the drawable into the view as
                        // usual.
                        return false
                    }

                    // The failure is logged and forwarded with the exception message, which is
                    // null when Glide supplies no exception.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        logError("Can not load image. Path: \"$path\"", e)

                        loadListener?.onFailure(this@GlideFileImageViewBridge, e?.message)

                        // Returning false leaves Glide's default failure handling in place.
                        return false
                    }
                })
                .apply(RequestOptions()
                        .override(actualWidth, actualHeight)
                        .format(DecodeFormat.PREFER_ARGB_8888))
                .signature(ObjectKey(System.currentTimeMillis().toString()))
                .into(imageView)
    }

    override fun setImageLoadListener(loadListener: IImageLoadListener) {
        this.loadListener = loadListener
    }

    override fun getImageLoadListener(): IImageLoadListener? {
        return loadListener
    }

    override fun setImageTint(color: Int) {
        // Only a changed colour is stored and applied; setting the same colour twice does nothing.
        if (imageTintColor == null || imageTintColor != color) {
            imageTintColor = color
            applyImageTint()
        }
    }

    override fun clearImageTint() {
        imageTintColor = null
        imageView.clearColorFilter()
    }

    /**
     * Returns 0 when no tint is set.
     */
    override fun getImageTint(): Int {
        return imageTintColor ?: 0
    }

    private fun applyImageTint() {
        // SRC_IN keeps the image's alpha and fills it with the tint, so an opaque black icon on a
        // transparent background is drawn in the tint colour.
        imageTintColor?.let { colorRgb ->
            imageView.setColorFilter(colorRgb, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        // FIT_CENTER scales without distortion; FIT_XY stretches the image to fill the view.
        val nativeScale = if (keepAspectRatio) ScaleType.FIT_CENTER else ScaleType.FIT_XY
        imageView.scaleType = nativeScale
    }

    override fun setScaleType(scaleType: ScaleAlignment?) {
        imageView.scaleType = getNativeScale(scaleType)
    }

    /**
     * Only records both alignments; the view's scale type is left as it was.
     */
    override fun setScaleType(scaleTypeX: ScaleAlignment?, scaleTypeY: ScaleAlignment?) {
        this.scaleTypeX = scaleTypeX
        this.scaleTypeY = scaleTypeY
    }

    override fun setAdjustmentType(adjustmentType: AdjustmentType) {
        imageView.scaleType = adjustmentType.toScaleType()
        // Clips the drawn image to the area inside the view's padding.
        imageView.cropToPadding = true
    }

    /**
     * Null and any alignment not listed fall back to FIT_CENTER, so the result is never null.
     */
    private fun getNativeScale(scaleType: ScaleAlignment?): ScaleType? = when (scaleType) {
        ScaleAlignment.FIT_XY -> ScaleType.FIT_XY
        ScaleAlignment.FIT_START -> ScaleType.FIT_START
        ScaleAlignment.FIT_END -> ScaleType.FIT_END
        else -> ScaleType.FIT_CENTER
    }

    /**
     * Gives the width passed to the last loadImage, not the decoded image's own size.
     */
    override fun getOriginalWidth(): Double = actualWidth.toDouble()

    override fun getOriginalHeight(): Double = actualHeight.toDouble()

    override fun destroy() {
        // Clears the Glide request bound to this view, cancelling a pending load and letting Glide
        // release its resource.
        Glide.with(imageView.context).clear(imageView)
    }
}
