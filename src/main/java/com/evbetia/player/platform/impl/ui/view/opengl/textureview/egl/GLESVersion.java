/*
 * Names the GLES versions a context can be created for, each giving the attribute list passed at
 * EGL context creation. ES 1.1 returns null, so no attributes are sent.
 */
package com.evbetia.player.platform.impl.ui.view.opengl.textureview.egl;

import android.opengl.EGL14;

public enum GLESVersion {
    OpenGLES11 {
        @Override
        public int[] getContextAttributes() {
            return null;
        }
    },
    OpenGLES20 {
        @Override
        public int[] getContextAttributes() {
            // EGL_CONTEXT_CLIENT_VERSION = 2, terminated by EGL_NONE
            return new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        }
    }

    ;

    public abstract int[] getContextAttributes() ;
}
