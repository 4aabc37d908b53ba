/*
 * Draws a canvas renderer into a non-opaque TextureView, which acts as its own
 * SurfaceTextureListener. When the texture becomes available, it is wrapped in a Surface and a
 * DrawThread starts at the initial size. Size changes go to that thread, and destruction stops the
 * thread, destroys the renderer and releases the Surface. The Surface is released only after the
 * thread has exited.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.evbetia.player.app.conf.AppContext;

@SuppressLint("ViewConstructor")
public class TextureRenderView extends TextureView implements IRendererView, TextureView.SurfaceTextureListener, ICanvasProvider {

    public DrawThread looperThread;

    public Surface renderSurface;
    public ICanvasRenderer renderer;

    public static final String TAG = "TextureRenderView";

    public TextureRenderView(Context context, ICanvasRenderer renderer) {
        super(context);
        AppContext.logger().trace(this, "renderer: using " + renderer.getClass().getSimpleName());

        this.renderer = renderer;

        // Non-opaque, so transparent pixels show the views behind it.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        renderSurface = new Surface(surface);
        // Unlike the SurfaceView variant, the thread starts with the real size because the
        // callback supplies it.
        createFrameThread(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        looperThread.setSurfaceWidth(width);
        looperThread.setSurfaceHeight(height);
        looperThread.setSizeChanged(true);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        destroyFrameThread();
        destroyRenderSurface();
        // Returning true lets TextureView release the SurfaceTexture after this callback, which is
        // why drawing is stopped and the Surface released first.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }


    public final void createFrameThread(int width, int height) {
        // Stops any earlier thread and destroys the renderer before the new thread starts, so at
        // most one DrawThread is active.
        destroyFrameThread();
        looperThread = new DrawThread(this, renderer, width, height);
        looperThread.start();
    }

    private void destroyFrameThread() {
        if (looperThread != null) {
            looperThread.quit();
            try {
                // Waits for the draw thread to exit before the renderer is destroyed; an exception
                // from join is only printed.
                looperThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            looperThread = null;
        }
        if (renderer != null) {
            renderer.destroy();
        }
    }

    public final void destroyRenderSurface() {
        if (renderSurface != null) {
            renderSurface.release();
            renderSurface = null;
        }
    }

    public IRenderer getRenderer() {
        return renderer;
    }

    public void terminate() {
        // Stops the draw thread, then destroys the renderer.
        destroyFrameThread();
    }

    public void resume() {
        if (renderer != null) {
            renderer.resume();
        }
    }

    public void pause() {
        if (renderer != null) {
            renderer.pause();
        }
    }
}
