/*
 * Releases the Surface objects that a SurfaceView keeps in its private mSurface and mNewSurface
 * fields, reaching them through reflection.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import android.view.Surface;
import android.view.SurfaceView;

import java.lang.reflect.Field;

public class SurfaceViewUtil {
    public static boolean releaseSurfaceFix(SurfaceView surfaceView) {
        boolean unlocked = true;
        try {
            Field mSurfaceAccessor = SurfaceView.class.getDeclaredField("mSurface");
            mSurfaceAccessor.setAccessible(true);
            Surface s = (Surface) mSurfaceAccessor.get(surfaceView);
            // Null fields are skipped and still count as success.
            if (s != null) {
                s.release();
            }
            mSurfaceAccessor = SurfaceView.class.getDeclaredField("mNewSurface");
            mSurfaceAccessor.setAccessible(true);
            s = (Surface) mSurfaceAccessor.get(surfaceView);
            if (s != null) {
                s.release();
            }

        } catch (Exception e) {
            // Any exception, such as a missing field, returns false; a failure on the first field
            // skips the second.
            unlocked = false;
        }
        return unlocked;
    }
}
