/*
 * Creates an OpenGL ES 1.1 2D texture from a Bitmap and deletes it again. A handle of 0 means no
 * texture exists. antialias is read only inside init, so it must be set before init to affect
 * filtering.
 */
package com.evbetia.player.ui.component.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLException;
import android.opengl.GLUtils;

// OpenGL ES 1.1

public class Gl11Texture {

    public int textureHandle;
    /**
     * When true, init picks GL_LINEAR filtering; otherwise it picks GL_NEAREST.
     */
    public boolean antialias;
    
    public Gl11Texture() {
        textureHandle = 0;
        antialias = false;
    }

    /**
     * Leaves the new texture bound to GL_TEXTURE_2D. It clamps both axes to the edge and uploads
     * the bitmap as mip level 0, with the format taken from the bitmap by GLUtils.
     */
    public void init(Bitmap bitmap) throws GLException {
        int[] textureHandles = new int[1];
        GLES11.glGenTextures(1, textureHandles, 0);
        textureHandle = textureHandles[0];
        if (textureHandle == 0) {
            Gl11Exception.throwGlError("error creating texture");
        }
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureHandle);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, antialias ? GLES11.GL_LINEAR         : GLES11.GL_NEAREST);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, antialias ? GLES11.GL_LINEAR         : GLES11.GL_NEAREST);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
    }
    /**
     * Zeroing the handle makes a repeated call do nothing.
     */
    public void delete() {
        if (textureHandle != 0) {
            GLES11.glDeleteTextures(1, new int[] { textureHandle }, 0);
            textureHandle = 0;
        }
    }
}
