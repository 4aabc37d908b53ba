package com.evbetia.player.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

public final class AssetUtil {
    private AssetUtil() {
    }

    /**
     * Text of an asset file, or defaultValue when it can't be read.
     */
    public static String readTextAsset(Context context, String path, String defaultValue) {
        try (InputStream in = context.getAssets().open(path)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
