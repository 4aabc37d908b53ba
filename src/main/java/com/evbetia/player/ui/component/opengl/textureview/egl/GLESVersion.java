/*
 * Gives each OpenGL ES version its EGL context attribute list: none (null) for ES 1.1, and client
 * version 2 for ES 2.0.
 */
package com.evbetia.player.ui.component.opengl.textureview.egl;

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
            return new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        }
    };

    public abstract int[] getContextAttributes();
}
