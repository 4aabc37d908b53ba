package com.evbetia.player.platform.impl.ui.view.opengl.textureview;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * Adds a surface-destroyed callback to the standard GLSurfaceView renderer callbacks.
 */
public interface IGlRenderer extends GLSurfaceView.Renderer {
    void onSurfaceDestroyed(GL10 gl);
}
