/*
 * Uploads a Bitmap as a GL ES 1.x 2D texture and frees it again. init generates a handle and
 * throws when it is zero. It then binds the texture, sets linear or nearest filtering from
 * antialias, clamps both axes at the edges and uploads level 0. antialias must be set before init
 * to have any effect. The texture stays bound after init, and delete zeroes the handle so repeated
 * calls do nothing.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLException;
import android.opengl.GLUtils;

public class Gl11Texture {

	public int textureHandle = 0;

	public boolean antialias = false;
	
	public void init(Bitmap bitmap) throws GLException {
		int[] textures = new int[1];
        GLES10.glGenTextures(1, textures, 0);
        textureHandle = textures[0];
        // A zero handle means generation failed; the thrown code is whatever glGetError reports at
        // this point.
        if (textureHandle == 0) {
        	Gl11Exception.throwGlError("error creating texture");
        }
        
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureHandle);
        
        // Only level 0 is uploaded, so the minifying filter must be a non-mipmap one; the default
        // mipmap filter would leave the texture incomplete.
        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D,
        		GLES10.GL_TEXTURE_MIN_FILTER,
        		antialias ? GLES10.GL_LINEAR : GLES10.GL_NEAREST);
        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D,
        		GLES10.GL_TEXTURE_MAG_FILTER,
        		antialias ? GLES10.GL_LINEAR : GLES10.GL_NEAREST);
        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D,
        		GLES10.GL_TEXTURE_WRAP_S,
        		GLES10.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D,
        		GLES10.GL_TEXTURE_WRAP_T,
        		GLES10.GL_CLAMP_TO_EDGE);

        // GLUtils derives the internal format and pixel type from the bitmap's config and uploads
        // with no border.
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);		
	}
	
	public void delete() {
		if (textureHandle != 0)
		{
			int[] textures = new int[] {textureHandle};
			GLES10.glDeleteTextures(1, textures, 0);
			textureHandle = 0;
		}
	}

}
