package com.evbetia.player.platform.impl.ui.view.opengl.textureview.egl;

public enum GLESVersion {
    OpenGLES11 {
        @Override
        public int[] getContextAttributes() {
            // Null means no attribute list, so EGL uses its default client version of 1.
            return null;
        }
    },
    OpenGLES20 {
        @Override
        public int[] getContextAttributes() {
            // EGL_CONTEXT_CLIENT_VERSION = 2, terminated by EGL_NONE
            return new int[]{12440, 2, 12344};
        }
    }

    ;

    /**
     * Each call returns a new array.
     */
    public abstract int[] getContextAttributes() ;
}
