/*
 * GL renderer contract: surface creation with EGL objects, size changes and context teardown, on
 * top of IRenderer.
 */
package com.evbetia.player.ui.component.render;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public interface IGlRenderer extends IRenderer {
    void onSurfaceCreated(EGLConfig eglConfig, EGLContext eglContext, EGLDisplay eglDisplay, EGL10 egl10) throws Exception;

    void onSurfaceChanged(int width, int height) throws Exception;

    void onDestroyContext() throws Exception;
}
