/*
 * Wraps one 2D texture. init allocates a handle, sets filtering and edge clamping, uploads a
 * bitmap and reports the handle to an optional tracker. bind and unbind switch the current 2D
 * texture, and delete frees the texture and untracks it. The antialias flag and the tracker must
 * be set before init to take effect.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GlTexture {

    public volatile int textureHandle = 0;
    public boolean antialias = false;

    public AllocationTracker allocationTracker;

    /**
     * Reused array for the glGenTextures and glDeleteTextures calls, which take arrays.
     */
    public final int[] textureHandles = new int[1];

    public void setAllocationTracker(AllocationTracker allocationTracker) {
        this.allocationTracker = allocationTracker;
    }

    public void init(Bitmap bitmap) throws GlException {
        GLES20.glGenTextures(1, textureHandles, 0);
        textureHandle = textureHandles[0];

        if (textureHandle == 0) {
            GlException.throwGlError("error creating texture");
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);

        // Neither filter uses mipmaps; only level 0 is uploaded, so a mipmap filter would leave
        // the texture incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (antialias ? GLES20.GL_LINEAR : GLES20.GL_NEAREST));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (antialias ? GLES20.GL_LINEAR : GLES20.GL_NEAREST));
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The texture stays bound to GL_TEXTURE_2D after init returns.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        if (allocationTracker != null) {
            allocationTracker.addAllocation(getClass().getSimpleName(), textureHandle);
        }
    }

    public void bind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
    }

    public void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void delete() {
        if (textureHandle != 0) {
            // The handle is copied back because setHandle may have replaced it since init.
            textureHandles[0] = textureHandle;
            GLES20.glDeleteTextures(1, textureHandles, 0);
            if (allocationTracker != null) {
                allocationTracker.removeAllocation(getClass().getSimpleName(), textureHandle);
            }
            textureHandle = 0;
        }
    }

    /**
     * Forgets the handle without freeing the GL texture or telling the tracker; after this, delete
     * does nothing.
     */
    public void clearHandle() {
        textureHandle = 0;
    }

    public void setHandle(int textureHandle) {
        this.textureHandle = textureHandle;
    }

    public int getHandle() {
        return textureHandle;
    }
}
