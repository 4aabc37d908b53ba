/*
 * Gathers device facts for the app: build fields, plus the display metrics when a view is given,
 * heap figures from the Java runtime, and a PNG screenshot of a view's window. Both view methods
 * reach the Android view through PlatformImpl.convertView, so a null view leaves out the display
 * keys or writes nothing.
 */
package com.evbetia.player.platform.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.ui.view.IView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory, display and build facts of the device, and a screenshot of a view.
 */
public class AndroidHardwareInfo implements IHardwareInfo {

    @Override
    public Map<String, Object> getMiscParameters(IView view) {
        // A LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("model", Build.MODEL);
        result.put("device", Build.DEVICE);
        result.put("hardware", Build.HARDWARE);
        result.put("sdkInt", Build.VERSION.SDK_INT);
        View v = PlatformImpl.convertView(view);
        if (v != null) {
            DisplayMetrics dm = v.getResources().getDisplayMetrics();
            result.put("displayWidth", dm.widthPixels);
            result.put("displayHeight", dm.heightPixels);
            result.put("displayDensity", dm.density);
        }
        return result;
    }

    @Override
    public long getTotalMemory() {
        // This is the heap ceiling the runtime may grow to, not the device's physical memory.
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Headroom before the heap ceiling, where used memory is the current heap minus its free
        // part; for example, max 512 MB, total 200 MB and free 50 MB give 512 - 150 = 362 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Writes a PNG of the view's root; nothing when there is no view or it has no size yet.
     */
    @Override
    public void writeScreenshot(IView view, OutputStream out) throws IOException {
        View v = PlatformImpl.convertView(view);
        if (v == null) {
            return;
        }
        View root = v.getRootView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Recycling in finally frees the pixels even when drawing or compressing throws.
            bitmap.recycle();
        }
    }
}
