/*
 * Creates an OpenGL ES 2.0 2D texture from a Bitmap, binds it for drawing and deletes it. When a
 * tracker is set, init adds the handle under the class name and delete removes it, so init and
 * delete must run on the tracker's verify thread. The handle is volatile so other threads see its
 * latest value. setHandle and clearHandle let the object hold a texture it did not create.
 */
package com.evbetia.player.ui.component.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GlTexture {

    public volatile int textureHandle;
    public boolean antialias;

    private AllocationTracker allocationTracker;
    /**
     * One scratch array is reused for the gen and delete calls instead of a new array each time.
     */
    final int[] textureHandles = new int[1];
    
    public GlTexture() {
        textureHandle = 0;
        antialias = false;
    }

    public void setAllocationTracker(AllocationTracker allocationTracker) {
        this.allocationTracker = allocationTracker;
    }
    /**
     * antialias is read here: true gives GL_LINEAR filtering and false gives GL_NEAREST. Edges
     * clamp on both axes, and the new texture is left bound.
     */
    public void init(Bitmap bitmap) throws GlException {
        GLES20.glGenTextures(1, textureHandles, 0);
        textureHandle = textureHandles[0];
        if (textureHandle == 0) {
            GlException.throwGlError("error creating texture");
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, antialias ? GLES20.GL_LINEAR         : GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, antialias ? GLES20.GL_LINEAR         : GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        
        if (allocationTracker != null) {
            allocationTracker.addAllocation(getClass().getSimpleName(), textureHandle);
        }
    }
    public void bind() {
        // Bind this texture to the GL_TEXTURE_2D target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
    }
    public void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    /**
     * glDeleteTextures takes an array, so the handle is copied into the scratch array first.
     * Zeroing it afterwards makes a repeated call do nothing.
     */
    public void delete() {
        if (textureHandle != 0) {
            textureHandles[0] = textureHandle;
            GLES20.glDeleteTextures(1, textureHandles, 0);
            if (allocationTracker != null) {
                allocationTracker.removeAllocation(getClass().getSimpleName(), textureHandle);
            }
            textureHandle = 0;
        }
    }
    /**
     * Forgets the handle without deleting the texture. delete then does nothing, and any tracker
     * entry stays in place.
     */
    public void clearHandle() {
        this.textureHandle = 0;
    }
    /**
     * A handle set here is deleted by delete. Its removeAllocation call leaves the tracker
     * unchanged if init never added that handle.
     */
    public void setHandle(int textureHandle) {
        this.textureHandle = textureHandle;
    }
    public int getHandle() {
        return this.textureHandle;
    }
}
