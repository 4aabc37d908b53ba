/*
 * Turns a URL into a square QR image. The encoder's bit matrix is mapped to black and white pixels
 * of an ARGB bitmap, which is then wrapped as a drawable using the context's resources.
 */
package com.evbetia.player.app.onboarding.usecase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class CreateQRDrawableUseCase {

    /**
     * Black on white QR code of the url, sizePx square, with a one-module quiet zone.
     */
    fun build(context: Context, url: String, sizePx: Int = 512): Drawable {
        // The matrix is at least sizePx on each side. It is larger only when the code needs more
        // modules than fit.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Row-major index: pixel (x, y) sits at y times width plus x.
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        return BitmapDrawable(context.resources, bitmap)
    }
}
