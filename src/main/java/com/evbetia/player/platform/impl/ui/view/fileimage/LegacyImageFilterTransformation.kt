/*
 * Applies an image filter chain to a bitmap as a Glide transformation, for use when loading
 * images. transform asks ImageFilterScale how the bitmap maps onto the target size under the scale
 * type, multiplies that by the configured scale factors, and hands the rest to the processor. The
 * disk cache key, equals and hashCode all cover the same five values: chain, both scales, tint and
 * scale type; the processor is left out of all three.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.evbetia.player.ui.view.ImageFilterChain
import java.nio.ByteBuffer
import java.security.MessageDigest

internal open class LegacyImageFilterTransformation(
    private val processor: LegacyImageFilterProcessor,
    private val chain: ImageFilterChain,
    private val scaleX: Float,
    private val scaleY: Float,
    private val tintColor: Int?,
    private val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
) : BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val scale = ImageFilterScale.forBitmap(
            bitmapWidth = toTransform.width,
            bitmapHeight = toTransform.height,
            targetWidth = outWidth,
            targetHeight = outHeight,
            scaleType = scaleType
        )
        // The two scales multiply, so a configured scaleX of 2 with a scale.x of 0.5 reaches the
        // processor as 1.
        return processor.process(toTransform, chain, scaleX * scale.x, scaleY * scale.y, pool, tintColor)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(chain.toString().toByteArray(Key.CHARSET))
        messageDigest.update(
            ByteBuffer.allocate(8)
                .putFloat(scaleX)
                .putFloat(scaleY)
                .array()
        )
        // The marker byte comes before the optional tint bytes, so a missing tint and a present
        // tint always produce different digest input.
        messageDigest.update(if (tintColor == null) 0.toByte() else 1.toByte())
        if (tintColor != null) {
            messageDigest.update(ByteBuffer.allocate(4).putInt(tintColor).array())
        }
        // The ordinal goes in as a single byte, so reordering the ScaleType enum would change the
        // key.
        messageDigest.update(scaleType.ordinal.toByte())
    }

    override fun equals(other: Any?): Boolean {
        return other is LegacyImageFilterTransformation &&
            chain == other.chain &&
            scaleX == other.scaleX &&
            scaleY == other.scaleY &&
            tintColor == other.tintColor &&
            scaleType == other.scaleType
    }

    override fun hashCode(): Int {
        var result = chain.hashCode()
        result = 31 * result + scaleX.toBits()
        result = 31 * result + scaleY.toBits()
        result = 31 * result + (tintColor?.hashCode() ?: 0)
        result = 31 * result + scaleType.hashCode()
        return result
    }

    private companion object {
        /**
         * Changing this string changes every disk cache key this transformation produces, so
         * bitmaps cached under the old key are no longer matched.
         */
        const val ID = "com.evbetia.player.platform.impl.ui.view.fileimage.LegacyImageFilterTransformation.v5"
        val ID_BYTES: ByteArray = ID.toByteArray(Key.CHARSET)
    }
}
