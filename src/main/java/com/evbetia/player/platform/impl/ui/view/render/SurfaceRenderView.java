/*
 * Draws a canvas renderer on a translucent SurfaceView placed over the window, using a DrawThread
 * started on each surface creation and stopped on destruction. Surface size changes go to the
 * running thread as width, height and a size-changed flag. The view is also the canvas provider
 * given to DrawThread, exposing the holder's lockCanvas and unlockCanvasAndPost. Stopping the
 * thread also destroys the renderer when there is one, so both terminate and surface destruction
 * end with renderer.destroy.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evbetia.player.app.conf.AppContext;

@SuppressLint("ViewConstructor")
public class SurfaceRenderView extends SurfaceView implements IRendererView, ICanvasProvider {

    public DrawThread looperThread;

    public static final String TAG = "SurfaceRenderView";
    public Thread logThread;


    public ICanvasRenderer renderer;

    public SurfaceRenderView(Context context, ICanvasRenderer renderer) {
        super(context);
        AppContext.logger().trace(this, "renderer: using " + renderer.getClass().getSimpleName());

        this.renderer = renderer;

        setWillNotDraw(true);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Runs on the main thread before surfaceChanged, which reads looperThread.
                SurfaceRenderView.this.createFrameThread();
            }

            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                looperThread.setSurfaceWidth(width);
                looperThread.setSurfaceHeight(height);
                looperThread.setSizeChanged(true);
            }

            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                destroyLogThread();
                destroyFrameThread();
            }
        });
    }


    public final void createFrameThread() {
        // Stops any earlier thread first, so at most one DrawThread draws for this view.
        destroyFrameThread();
        // Starts at size 0 by 0; the real size arrives in surfaceChanged.
        looperThread = new DrawThread(this, renderer, 0, 0);
        looperThread.start();
    }

    public final void destroyFrameThread() {
        if (looperThread != null) {
            looperThread.quit();
            try {
                // Waits for the draw thread to exit before the renderer is destroyed below; an
                // exception from join is only printed, and the reference is cleared anyway.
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

    public final void destroyLogThread() {
        if (logThread != null) {
            // Interrupts the thread without waiting for it, then drops the reference.
            logThread.interrupt();
            logThread = null;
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

    @Nullable
    @Override
    public Canvas lockCanvas() {
        return getHolder().lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(@NonNull Canvas renderCanvas) {
        getHolder().unlockCanvasAndPost(renderCanvas);
    }
}
