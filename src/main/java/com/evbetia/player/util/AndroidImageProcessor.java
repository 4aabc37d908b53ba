/*
 * Turns an SVG file into a 256x256 PNG stored next to it and returns the path the caller should
 * load. A converted PNG is reused while it is not older than the SVG. The original path is
 * returned when SVG handling is disabled or conversion fails.
 */
package com.evbetia.player.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.evbetia.player.ui.IImageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AndroidImageProcessor implements IImageProcessor {
    public static final String TAG = "AndroidImageProcessor";

    @Override
    public String processImageFile(String filePath, boolean enableSvg) {
        if (!enableSvg)
            return filePath;

        // The output path swaps ".svg" for "_converted.png", so "/x/logo.svg" becomes
        // "/x/logo_converted.png".
        String pngPath = filePath.replace(".svg", "_converted.png");

        // Check if converted PNG already exists and is newer than source SVG
        File pngFile = new File(pngPath);
        File svgFile = new File(filePath);

        // Equal modification times count as fresh, so only a newer SVG triggers a new conversion.
        if (pngFile.exists() && pngFile.lastModified() >= svgFile.lastModified()) {
            Log.d(TAG, "Using existing converted PNG: " + pngPath);
            return pngPath;
        } else if (pngFile.exists()) {
            Log.d(TAG, "SVG modified since last conversion, regenerating PNG");
        }

        try {
            Log.d(TAG, "Converting SVG to PNG: " + filePath);

            // Parse SVG from file
            SVG svg = SVG.getFromInputStream(new FileInputStream(filePath));

            // Set render size (256x256)
            svg.setDocumentWidth(256);
            // The document is set to the bitmap's fixed 256x256 size so the drawing fills it,
            // whatever the source size.
            svg.setDocumentHeight(256);

            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A transparent fill keeps areas the SVG does not paint transparent in the PNG.
            canvas.drawColor(Color.TRANSPARENT);

            // Render SVG to bitmap
            svg.renderToCanvas(canvas);

            // Save as PNG
            try (FileOutputStream fos = new FileOutputStream(pngPath)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            // The bitmap is recycled only after the file is written, which frees its pixels; it
            // cannot be used afterwards.
            bitmap.recycle();
            Log.d(TAG, "Successfully converted SVG to PNG: " + pngPath);
            return pngPath;

        } catch (Exception e) {
            Log.e(TAG, "Error converting SVG to PNG: " + filePath, e);
            // Any parse, render or write failure falls back to the source path.
            return filePath; // Return original on error
        }
    }
}
