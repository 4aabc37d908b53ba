/*
 * Applies an ImageFilterChain to a bitmap with Canvas and RenderScript. Colour operations are
 * merged into one pending colour matrix and drawn in a single pass, while each blur first flushes
 * that matrix and then runs the intrinsic blur, downscaling first when LegacyBlurPlan asks for it.
 * Intermediate bitmaps come from and return to an optional BitmapPool, or are created and recycled
 * when no pool is given. The RenderScript context and blur script are created lazily, shared
 * across calls under the object's lock, and torn down by destroy, after which process returns its
 * input unchanged.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.ui.view.ImageFilterChain
import com.evbetia.player.ui.view.ImageFilterOperation
import kotlin.math.abs

internal class LegacyImageFilterProcessor(context: Context) {

  private val logger: ObjectLogger by lazy { Log.logger(this) }
  private val appContext = context.applicationContext
  private var renderScript: RenderScript? = null
  private var blurScript: ScriptIntrinsicBlur? = null
  /**
   * Once destroy sets this, process stops before any RenderScript object could be recreated.
   */
  private var destroyed = false

  @Synchronized
  fun process(
    source: Bitmap,
    chain: ImageFilterChain,
    scaleX: Float,
    scaleY: Float,
    bitmapPool: BitmapPool? = null,
    tintColor: Int? = null,
  ): Bitmap {

    // An empty chain returns the source as is, so tintColor is not applied in that case.
    if (destroyed || chain.isEmpty) {
      return source
    }

    var current = source
    // True only while current was allocated by this call, so the caller's source is never released
    // or pooled.
    var ownsCurrent = false
    // A tint seeds the pending matrix so that it shares a single draw with the chain's colour
    // operations.
    var pendingMatrix = tintColor?.let(AndroidImageFilterMatrix::tint) ?: AndroidImageFilterMatrix.identity()

    // Draws the accumulated matrix into a new bitmap, frees the previous intermediate and resets
    // to identity; an identity matrix skips the draw.
    fun flushMatrix() {
      if (AndroidImageFilterMatrix.isIdentity(pendingMatrix)) {
        return
      }
      val next = applyColorMatrix(current, pendingMatrix, bitmapPool)
      if (ownsCurrent) {
        release(current, bitmapPool)
      }
      current = next
      ownsCurrent = true
      pendingMatrix = AndroidImageFilterMatrix.identity()
    }

    try {
      chain.operations.forEach { operation ->
        if (operation is ImageFilterOperation.Blur) {
          // Pending colour operations are drawn before blurring so they take effect in chain
          // order.
          flushMatrix()
          val next = applyBlur(
            source = current,
            radiusX = operation.radiusPx * abs(scaleX),
            radiusY = operation.radiusPx * abs(scaleY),
            bitmapPool = bitmapPool,
          )
          // applyBlur returns its input when the radius is not positive, so in that case nothing
          // is swapped or freed.
          if (next !== current) {
            if (ownsCurrent) {
              release(current, bitmapPool)
            }
            current = next
            ownsCurrent = true
          }
        } else {
          // Operations without a matrix are ignored; the others fold into pendingMatrix so that a
          // run of colour steps costs one draw.
          AndroidImageFilterMatrix.forOperation(operation)?.let { matrix ->
            pendingMatrix = AndroidImageFilterMatrix.concatenate(matrix, pendingMatrix)
          }
        }
      }
      // Colour operations after the last blur are drawn here.
      flushMatrix()
      return current
    } catch (throwable: Throwable) {
      // Frees the unfinished intermediate, then falls back to the source with only the tint
      // applied, or to the bare source if tinting also fails.
      if (ownsCurrent && current !== source) {
        release(current, bitmapPool)
      }
      logger.warn("Image filtering failed; rendering the original image", throwable)
      return tintColor
        ?.let { tint ->
          runCatching {
            applyColorMatrix(source, AndroidImageFilterMatrix.tint(tint), bitmapPool)
          }.getOrNull()
        }
        ?: source
    }

  }

  @Synchronized
  fun destroy() {
    // The script is destroyed before the RenderScript context it was created from.
    destroyed = true
    blurScript?.destroy()
    blurScript = null
    renderScript?.destroy()
    renderScript = null
  }

  private fun applyColorMatrix(
    source: Bitmap,
    matrix: FloatArray,
    bitmapPool: BitmapPool?,
  ): Bitmap {

    val output = obtain(source.width, source.height, bitmapPool)

    // On failure the new bitmap is released before the error propagates, so the allocation is not
    // leaked.
    return try {
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix(matrix))
      }
      Canvas(output).drawBitmap(source, 0f, 0f, paint)
      output
    } catch (throwable: Throwable) {
      release(output, bitmapPool)
      throw throwable
    }

  }

  private fun applyBlur(
    source: Bitmap,
    radiusX: Float,
    radiusY: Float,
    bitmapPool: BitmapPool?,
  ): Bitmap {

    // The scaled radius is passed as sigma, e.g. radius 20 on a 1000 px width blurs a 530 px copy
    // at intrinsic radius 25.
    val blurPlan = LegacyBlurPlan.create(source.width, source.height, radiusX, radiusY) ?: return source
    val intrinsicRadius = blurPlan.intrinsicRadius
    val scaledWidth = blurPlan.scaledWidth
    val scaledHeight = blurPlan.scaledHeight
    // When the plan keeps the full size, the source feeds RenderScript directly and must not be
    // released below.
    val inputBitmap = if (scaledWidth == source.width && scaledHeight == source.height) {
      source
    } else {
      resize(source, scaledWidth, scaledHeight, bitmapPool)
    }

    var outputBitmap: Bitmap? = null
    var input: Allocation? = null
    var output: Allocation? = null

    val resultBitmap = try {
      outputBitmap = obtain(scaledWidth, scaledHeight, bitmapPool)
      input = Allocation.createFromBitmap(
        getRenderScript(),
        inputBitmap,
        Allocation.MipmapControl.MIPMAP_NONE,
        Allocation.USAGE_SCRIPT,
      )
      output = Allocation.createTyped(getRenderScript(), input.type)
      getBlurScript().apply {
        setRadius(intrinsicRadius)
        setInput(input)
        forEach(output)
      }
      output.copyTo(outputBitmap)
      // Downscaled results are stretched back so that later steps in the chain see the original
      // dimensions.
      if (scaledWidth == source.width && scaledHeight == source.height) {
        outputBitmap
      } else {
        resize(outputBitmap, source.width, source.height, bitmapPool)
      }
    } catch (throwable: Throwable) {
      // The error path frees every allocation and owned bitmap made so far, then rethrows for
      // process to handle.
      input?.destroy()
      output?.destroy()
      if (inputBitmap !== source) {
        release(inputBitmap, bitmapPool)
      }
      outputBitmap?.let { release(it, bitmapPool) }
      throw throwable
    }
    input?.destroy()
    output?.destroy()
    if (inputBitmap !== source) {
      release(inputBitmap, bitmapPool)
    }
    // When resizing produced the result, the small blurred bitmap is no longer needed.
    if (outputBitmap != null && outputBitmap !== resultBitmap) {
      release(outputBitmap, bitmapPool)
    }
    return resultBitmap

  }

  private fun resize(
    source: Bitmap,
    width: Int,
    height: Int,
    bitmapPool: BitmapPool?,
  ): Bitmap {

    val output = obtain(width, height, bitmapPool)

    return try {
      Canvas(output).drawBitmap(
        source,
        Rect(0, 0, source.width, source.height),
        Rect(0, 0, width, height),
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
      )
      output
    } catch (throwable: Throwable) {
      release(output, bitmapPool)
      throw throwable
    }

  }

  private fun obtain(width: Int, height: Int, bitmapPool: BitmapPool?): Bitmap {
    // Pooled bitmaps can hold stale pixels, so every obtained bitmap is cleared to transparent
    // before drawing.
    return (bitmapPool?.get(width, height, Bitmap.Config.ARGB_8888)
      ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
      .apply { eraseColor(Color.TRANSPARENT) }
  }

  private fun release(bitmap: Bitmap, bitmapPool: BitmapPool?) {
    if (bitmapPool != null) {
      // With a pool, bitmaps are handed back for reuse instead of being recycled.
      bitmapPool.put(bitmap)
    } else if (!bitmap.isRecycled) {
      bitmap.recycle()
    }
  }

  private fun getRenderScript(): RenderScript {
    // Created on the first blur from the application context and reused until destroy.
    return renderScript ?: RenderScript.create(appContext).also { renderScript = it }
  }

  private fun getBlurScript(): ScriptIntrinsicBlur {
    // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmaps returned by obtain.
    return blurScript ?: ScriptIntrinsicBlur.create(
      getRenderScript(),
      Element.U8_4(getRenderScript()),
    ).also { blurScript = it }
  }

}
