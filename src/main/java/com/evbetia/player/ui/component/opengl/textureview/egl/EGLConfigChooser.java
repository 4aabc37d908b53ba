/*
 * Picks an EGLConfig on a given display for the requested OpenGL ES version.
 */
package com.evbetia.player.ui.component.opengl.textureview.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public interface EGLConfigChooser {
    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, GLESVersion glESVersion);
}
