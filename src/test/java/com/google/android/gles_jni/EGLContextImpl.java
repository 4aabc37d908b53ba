package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's EGL context handle under Robolectric (see the test-side EGLContext): the platform's
 * one creates a native GLImpl, which Robolectric can't load, when EGL10's constants are made.
 */
public class EGLContextImpl extends EGLContext {
    final long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
