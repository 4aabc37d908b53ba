/*
 * Adds a surface-destroyed callback to the GLSurfaceView renderer contract.
 */
package com.evbetia.player.ui.component.opengl.textureview;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public interface IGlRenderer extends GLSurfaceView.Renderer {
    void onSurfaceDestroyed(GL10 gl);
}
