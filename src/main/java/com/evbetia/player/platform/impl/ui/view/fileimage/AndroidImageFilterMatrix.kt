/*
 * Builds the color matrices that let stateless image filters be fused into one color filter. Each
 * operation maps to its own array of 20 floats: four rows of five, with an implied fifth row of
 * 0,0,0,0,1. concatenate composes two arrays in application order. identity and isIdentity let a
 * caller start from a neutral matrix and skip one that changes nothing. Blur yields null because
 * it has no matrix form. The neutral amount is 0 for grayscale, sepia and hue rotation, and 1 for
 * contrast, brightness, saturate and opacity.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import com.evbetia.player.ui.view.ImageFilterOperation
import kotlin.math.cos
import kotlin.math.sin

/**
 * Converts a stateless [ImageFilterOperation] into a 5x5 color matrix for [ColorMatrixColorFilter].
 *
 * The matrix is row-major. Android applies `[R',G',B',A'] = M * [R,G,B,A,1]^T`: each output
 * channel is the dot product of the corresponding row with the packed `[R,G,B,A]` column plus
 * the fifth column as an additive offset.
 *
 * [ImageFilterOperation.Blur] has no color-matrix equivalent and is handled separately.
 */
internal object AndroidImageFilterMatrix {
    /**
     * Shared template; identity() hands out copies and isIdentity only compares contents against
     * it.
     */
    private val identity =
        floatArrayOf(
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        )

    /** Returns the color-matrix for a stateless op, or null for [ImageFilterOperation.Blur]. */
    fun forOperation(operation: ImageFilterOperation): FloatArray? =
        when (operation) {
            is ImageFilterOperation.Blur -> null
            is ImageFilterOperation.Grayscale -> grayscale(operation.amount)
            is ImageFilterOperation.Sepia -> sepia(operation.amount)
            is ImageFilterOperation.Contrast -> contrast(operation.amount)
            is ImageFilterOperation.Brightness -> brightness(operation.amount)
            is ImageFilterOperation.Saturate -> saturate(operation.amount)
            is ImageFilterOperation.HueRotate -> hueRotate(operation.degrees)
            is ImageFilterOperation.Opacity -> opacity(operation.amount)
        }

    /**
     * A copy, so a caller that writes into the array cannot change the template that isIdentity
     * compares against.
     */
    fun identity(): FloatArray = identity.copyOf()

    /**
     * Returns the 5x5 row-major matrix for `outer(inner(x))` — i.e. applying [inner] first, then [outer].
     * Since `M(v) = M.v + t`, `outer(inner(v)) = (o.i).v + (o.(i.t) + o.t)`, so the linear
     * parts multiply and the translations compose. Lets a whole run of stateless filters collapse
     * into a single color filter.
     */
    fun concatenate(
        outer: FloatArray,
        inner: FloatArray,
    ): FloatArray {
        // Only the top four rows are stored and the bottom row 0,0,0,0,1 is implied, which is why
        // the loops stop at 4 and the offset column is handled separately.
        val result = FloatArray(20)
        for (r in 0 until 4) {
            val base = r * 5
            for (c in 0 until 4) {
                var sum = 0f
                // Linear part: row r of outer times column c of inner, with the offset columns
                // left out.
                for (k in 0 until 4) sum += outer[base + k] * inner[k * 5 + c]
                result[base + c] = sum
            }
            // Translation: outer's own offset plus outer's linear row applied to inner's offsets.
            // Example: inner contrast(2) has offset -127.5 and outer brightness(0.5) has gain 0.5
            // and offset 0, so the fused red row has gain 1 and offset -63.75.
            var offset = outer[base + 4]
            for (k in 0 until 4) offset += outer[base + k] * inner[k * 5 + 4]
            result[base + 4] = offset
        }
        return result
    }

    /**
     * Exact float comparison, so a product that only rounds close to identity still counts as a
     * real filter.
     */
    fun isIdentity(matrix: FloatArray): Boolean = matrix.contentEquals(identity)

    /** Replaces the RGB channels with [color] and scales the source alpha by the color's alpha. */
    fun tint(color: Int): FloatArray {
        // Channels are read as ARGB bytes; e.g. 0x80FF0000 gives r 255, g 0, b 0 and a 128/255,
        // about 0.5.
        val r = ((color shr 16) and 0xFF).toFloat()
        val g = ((color shr 8) and 0xFF).toFloat()
        val b = (color and 0xFF).toFloat()
        val a = ((color ushr 24) and 0xFF).toFloat() / 255f
        // The RGB rows have zero gain and the color as offset, so every pixel takes that color.
        // The alpha row multiplies source alpha by a, which keeps the image's shape.
        return floatArrayOf(
            0f,
            0f,
            0f,
            0f,
            r,
            0f,
            0f,
            0f,
            0f,
            g,
            0f,
            0f,
            0f,
            0f,
            b,
            0f,
            0f,
            0f,
            a,
            0f,
        )
    }

    /**
     * Pure gain on RGB with no offset: 0 gives black, 1 is identity, and alpha is untouched.
     */
    private fun brightness(amount: Float): FloatArray =
        floatArrayOf(
            amount,
            0f,
            0f,
            0f,
            0f,
            0f,
            amount,
            0f,
            0f,
            0f,
            0f,
            0f,
            amount,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        )

    private fun contrast(amount: Float): FloatArray {
        // The offset keeps mid-gray fixed, since 127.5 * amount + (1 - amount) * 127.5 = 127.5 for
        // any amount, while other values spread away from it; amount 2 maps 200 to 272.5.
        val t = (1f - amount) * 127.5f
        return floatArrayOf(
            amount,
            0f,
            0f,
            0f,
            t,
            0f,
            amount,
            0f,
            0f,
            t,
            0f,
            0f,
            amount,
            0f,
            t,
            0f,
            0f,
            0f,
            1f,
            0f,
        )
    }

    private fun grayscale(amount: Float): FloatArray {
        // Blends identity, weighted by s, with one luminance row shared by all channels; at amount
        // 1 every channel equals 0.2126 R + 0.7152 G + 0.0722 B.
        val s = 1f - amount
        val lr = 0.2126f * amount
        val lg = 0.7152f * amount
        val lb = 0.0722f * amount
        return floatArrayOf(
            s + lr,
            lg,
            lb,
            0f,
            0f,
            lr,
            s + lg,
            lb,
            0f,
            0f,
            lr,
            lg,
            s + lb,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        )
    }

    /**
     * Only the alpha gain changes; colors keep their values.
     */
    private fun opacity(amount: Float): FloatArray =
        floatArrayOf(
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
            0f,
            0f,
            0f,
            0f,
            amount,
            0f,
        )

    /**
     * Every row sums to 1 for any amount, so grays stay gray. Amount 0 collapses each row to the
     * luminance weights, and 1 is identity.
     */
    private fun saturate(amount: Float): FloatArray {
        // Luminance-preserving saturation; standard Rec.709 weights.
        val a = 0.213f + 0.787f * amount
        val b = 0.715f - 0.715f * amount
        val c = 0.072f - 0.072f * amount
        val d = 0.213f - 0.213f * amount
        val e = 0.715f + 0.285f * amount
        val f = 0.072f - 0.072f * amount
        val g = 0.213f - 0.213f * amount
        val h = 0.715f - 0.715f * amount
        val i = 0.072f + 0.928f * amount
        return floatArrayOf(
            a,
            b,
            c,
            0f,
            0f,
            d,
            e,
            f,
            0f,
            0f,
            g,
            h,
            i,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        )
    }

    private fun sepia(amount: Float): FloatArray {
        // s keeps part of each channel's own value on the diagonal, so amount 0 is identity and 1
        // is the full sepia weights.
        val s = 1f - amount
        val rr = 0.393f * amount + s
        val rg = 0.769f * amount
        val rb = 0.189f * amount
        val gr = 0.349f * amount
        val gg = 0.686f * amount + s
        val gb = 0.168f * amount
        val br = 0.272f * amount
        val bg = 0.534f * amount
        val bb = 0.131f * amount + s
        return floatArrayOf(
            rr,
            rg,
            rb,
            0f,
            0f,
            gr,
            gg,
            gb,
            0f,
            0f,
            br,
            bg,
            bb,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        )
    }

    private fun hueRotate(degrees: Float): FloatArray {
        // Every row sums to 1 for any angle, so grays stay unchanged, and 0 or 360 degrees gives
        // identity.
        val rad = Math.toRadians(degrees.toDouble())
        val cosV = cos(rad).toFloat()
        val sinV = sin(rad).toFloat()
        val lr = 0.213f
        val lg = 0.715f
        val lb = 0.072f
        val m0 = lr + cosV * (1f - lr) - sinV * lr
        val m1 = lg - cosV * lg - sinV * lg
        val m2 = lb - cosV * lb + sinV * (1f - lb)
        val m3 = lr - cosV * lr + sinV * 0.143f
        val m4 = lg + cosV * (1f - lg) + sinV * 0.140f
        val m5 = lb - cosV * lb - sinV * 0.283f
        val m6 = lr - cosV * lr - sinV * (1f - lr)
        val m7 = lg - cosV * lg + sinV * lg
        val m8 = lb + cosV * (1f - lb) + sinV * lb
        return floatArrayOf(
            m0,
            m1,
            m2,
            0f,
            0f,
            m3,
            m4,
            m5,
            0f,
            0f,
            m6,
            m7,
            m8,
            0f,
            0f,
            0f,
            0f,
            0f,
            1f,
            0f,
        )
    }
}
