/*
 * Hosts an IGlRenderer on a translucent GLSurfaceView that draws continuously on its own GL thread
 * through the inner RendererWrapper. A surface size change reaches
 * RendererWrapper.onSurfaceChanged, which only records the size and arms a suspension. onDrawFrame
 * then clears a couple of frames before updateRenderer initializes the renderer at the new size
 * and lets it draw. The volatile fields are shared between the UI thread (setLayoutParams,
 * terminate) and the GL thread, and lifecycle calls from IRendererView are passed on to the
 * renderer.
 */
package com.evbetia.player.ui.component.render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.evbetia.player.ui.component.render.util.SurfaceViewUtil;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.LockSupport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderView extends GLSurfaceView implements IRendererView {
    IGlRenderer renderer;
    RendererWrapper rendererWrapper;
    /**
     * Last size reported by the GL thread's onSurfaceChanged; setLayoutParams reads it on the UI
     * thread.
     */
    volatile int surfaceWidth;
    volatile int surfaceHeight;
    /**
     * While true, every frame is only cleared until the next onSurfaceChanged; it starts true so
     * nothing is drawn before the first size is known.
     */
    volatile boolean renderSuspendedUntilChange = true;
    volatile boolean suspendedDraw = true;
    /**
     * Counts the cleared frames after a size change; updateRenderer uses it to end the suspension.
     */
    volatile int suspendedDrawCount = 0;
    volatile boolean rendererInitializing = false;

    /**
     * Size the renderer was last initialized with; -1 never matches a real surface size, so the
     * first frame allowed to draw always initializes.
     */
    int rendererWidth = -1;
    int rendererHeight = -1;

    TimeStatCounter.TimeStatsData drawStats;

    public GLRenderView(Context context, IGlRenderer renderer) {
        super(context);

        setWillNotCacheDrawing(true);
        setWillNotDraw(true);

        // Check if the system supports OpenGL ES 2.0.
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (!supportsEs2) {
            throw new RuntimeException("EGL 2.0 or higher is required");
        }

        setEGLContextClientVersion(2);
        setZOrderOnTop(true);
        // RGBA with 8 bits per channel, including alpha, and no depth or stencil buffer; together
        // with the translucent holder format and setZOrderOnTop, the view composites over the
        // window with transparency.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        this.renderer = renderer;
        // GLSurfaceView is given the wrapper rather than the renderer, because IGlRenderer has its
        // own callback signatures.
        setRenderer(rendererWrapper = new RendererWrapper(renderer));
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // When releaseSurfaceFix returns false, the only effect is a verbose log entry.
                if (!SurfaceViewUtil.releaseSurfaceFix(GLRenderView.this)) {
                    Log.v(getClass().getSimpleName(), "no fix for surface leak");
                }
            }
        });
    }

    public void suspendRenderUntilChange() {
        renderSuspendedUntilChange = true;
    }

    public class RendererWrapper implements Renderer {
        IGlRenderer renderer;
        volatile boolean terminated = false;
        /**
         * Starts at construction time, so the first frame's pacing loop measures from when the
         * wrapper was built.
         */
        long lastFrameTime = System.nanoTime();

        RendererWrapper(IGlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // Only the EGLConfig is passed; the context, display and EGL10 arguments are null
            // here. Checked exceptions are rethrown unchecked and propagate out of the GL thread.
            try {
                renderer.onSurfaceCreated(eglConfig, null, null, null);
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // Only records the size and restarts the suspension; the renderer itself is resized
            // later, in updateRenderer, on a drawing frame.
            try {
                surfaceWidth = width;
                surfaceHeight = height;
                suspendedDrawCount = 0;
                suspendedDraw = true;
                renderSuspendedUntilChange = false;
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Returns true when the frame may be drawn. After onSurfaceChanged resets the count to 0,
         * the first frame raises it to 1 and the second to 2, and both return false. The third
         * sees 2 > 1, ends the suspension and returns true. initialize and onSurfaceChanged run
         * only when the size differs from the last one used, so a change back to the same size
         * skips re-initialization.
         */
        private boolean updateRenderer() throws Exception {
             if (!renderSuspendedUntilChange) {
                 if (suspendedDraw) {
                     if (suspendedDrawCount > 1) {
                         suspendedDraw = false;
                         suspendedDrawCount = 0;

                         if (rendererWidth != surfaceWidth || rendererHeight != surfaceHeight) {
                             rendererInitializing = true;
                             rendererWidth = surfaceWidth;
                             rendererHeight = surfaceHeight;
                             renderer.initialize(rendererWidth, rendererHeight);
                             renderer.onSurfaceChanged(rendererWidth, rendererHeight);
                             rendererInitializing = false;
                         }

                     } else {
                         suspendedDrawCount++;
                     }
                 }

                 return !suspendedDraw;
             }

            return false;
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            try {
                long time = System.nanoTime();
                // Paces frames: while less than 5 ms have passed, it parks for the rest of a 1/60
                // s frame minus 2 ms. For example, with 1 ms elapsed it parks about 16.67 - 1 - 2
                // = 13.67 ms; parkNanos may return early, which is why this is a loop.
                while (time - lastFrameTime < 5000000) {
                    long sleepNanos = (1000000000 / 60) - (time - lastFrameTime) - 2000000; // subtract 2ms to compensate for the frame time
                    LockSupport.parkNanos(sleepNanos);
                    time = System.nanoTime();
                }
                lastFrameTime = System.nanoTime();

                // A terminated or suspended frame is only cleared, so the renderer is not called
                // for it.
                if (terminated || !updateRenderer()) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    return;
                }

                renderer.onDrawFrame(System.nanoTime());
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }

        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        // Negative sizes such as MATCH_PARENT give no size to compare, so only an explicit size
        // that differs from the surface size suspends drawing until the next onSurfaceChanged.
        if ((params.width >= 0 && params.width != surfaceWidth)
                || (params.height >= 0 && params.height != surfaceHeight)) {
            suspendRenderUntilChange();
        }

        super.setLayoutParams(params);
    }

    @Override
    public IRenderer getRenderer() {
        return renderer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void terminate() {
        // The GL thread clears its frames from now on instead of drawing with the destroyed
        // renderer.
        rendererWrapper.terminated = true;
        if (renderer != null) {
            renderer.destroy();
        }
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
