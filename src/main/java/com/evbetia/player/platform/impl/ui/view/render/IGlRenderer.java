/*
 * Adds GL surface callbacks to the renderer contract; GLRenderView passes only the config to
 * onSurfaceCreated and null for the rest.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public interface IGlRenderer extends IRenderer {
    void onSurfaceCreated(EGLConfig config, EGLContext ctx, EGLDisplay dpy, EGL10 egl) throws Exception;

    void onSurfaceChanged(int width, int height) throws Exception;

    void onDestroyContext() throws Exception;
}
