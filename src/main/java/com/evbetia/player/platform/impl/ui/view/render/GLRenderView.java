/*
 * Shows an OpenGL ES 2.0 renderer in a translucent GLSurfaceView placed above the window, redrawn
 * continuously on the GL thread through the inner RendererWrapper. onSurfaceChanged records the
 * new size and restarts a short warm-up, and a layout change with a new explicit size suspends
 * drawing until the next surface change. While drawing is suspended, warming up or terminated,
 * each frame only clears the color buffer. Otherwise the renderer is initialized once for each new
 * size and then asked to draw. Exceptions on the GL thread reach handleError, which logs them and
 * shows a message from the main thread.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.platform.impl.ui.view.render.util.SurfaceViewUtil;
import com.evbetia.player.util.SystemUtil;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.LockSupport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class GLRenderView extends GLSurfaceView implements IRendererView {

    public TimeStatCounter.TimeStatsData drawStats;
    public RendererWrapper rendererWrapper;
    /**
     * Written on the GL thread in onSurfaceChanged and read on the UI thread in setLayoutParams,
     * hence volatile.
     */
    public volatile int surfaceHeight;
    public volatile int surfaceWidth;
    public volatile boolean suspendedDraw = true;
    public volatile int suspendedDrawCount = 0;
    public volatile boolean rendererInitializing = false;
    /**
     * Size last passed to renderer.initialize, used only on the GL thread; -1 differs from any
     * surface size, so the first finished warm-up always initializes.
     */
    public int rendererWidth = -1;
    public int rendererHeight = -1;
    public IGlRenderer renderer;

    public GLRenderView(Context context, IGlRenderer renderer) {
        super(context);
        AppContext.logger().trace(this, "renderer: using " + renderer.getClass().getSimpleName());

        setWillNotCacheDrawing(true);
        setWillNotDraw(true);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means GLES 2.0;
        // older devices fail here before any GL setup.
        if (info.reqGlEsVersion < 0x20000) {
            throw new RuntimeException("EGL 2.0 or higher is required");
        }
        setEGLContextClientVersion(2);
        setZOrderOnTop(true);

        // Asks for 8 bits each of red, green, blue and alpha and no depth or stencil buffer; with
        // the translucent holder format, the alpha lets cleared areas show what lies behind.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        this.renderer = renderer;
        // The wrapper keeps its own reference to the same renderer, and as an inner class it reads
        // and writes this view's fields.
        setRenderer(rendererWrapper = new RendererWrapper(renderer));
        // Continuous mode makes the GL thread call onDrawFrame again and again, so the pacing
        // inside onDrawFrame sets the real frame rate.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Runs on the main thread when the surface goes away; a false result only leads to
                // a verbose log.
                if (!SurfaceViewUtil.releaseSurfaceFix(GLRenderView.this)) {
                    Log.v(getClass().getSimpleName(), "no fix for surface leak");
                }
            }
        });
    }

    /**
     * Starts true, so frames are only cleared until the first onSurfaceChanged; it is set from the
     * UI thread and read on the GL thread.
     */
    public volatile boolean renderSuspendedUntilChange = true;
    public void suspendRenderUntilChange() {
        renderSuspendedUntilChange = true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Compares against the size from the last onSurfaceChanged, not against the previous
        // layout params. Negative sizes such as MATCH_PARENT give no size to compare.
        if ((params.width >= 0 && params.width != surfaceWidth)
                || (params.height >= 0 && params.height != surfaceHeight)) {
            suspendRenderUntilChange();
        }
        super.setLayoutParams(params);
    }

    public class RendererWrapper implements GLSurfaceView.Renderer {

        public volatile boolean terminated = false;

        public Thread glThread;
        public IGlRenderer renderer;

        public RendererWrapper(IGlRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // Installs the uncaught-exception handler once per GL thread; if onSurfaceCreated runs
            // on a different thread, that thread gets its own handler.
            if (Thread.currentThread() != glThread) {
                glThread = Thread.currentThread();
                glThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        try {
                            // A failure inside handleError is only printed, so the handler itself
                            // never throws.
                            handleError("glThread", e);
                        } catch (Throwable ignored){ ignored.printStackTrace(); }
                    }
                });
            }

            try {
                // Passes only the EGL config; context, display and EGL arrive as null, so
                // implementations must not rely on them.
                renderer.onSurfaceCreated(eglConfig, null, null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            try {
                surfaceWidth = width;
                surfaceHeight = height;
                // Restarts the warm-up and lifts the suspension set by setLayoutParams; the
                // renderer is not resized here but in updateRenderer on a later frame.
                suspendedDrawCount = 0;
                suspendedDraw = true;
                renderSuspendedUntilChange = false;

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Decides whether this frame may be drawn. After a surface change the first call moves the
         * count from 0 to 1 and the second from 1 to 2, and both return false. The third call sees
         * 2 > 1, ends the warm-up, reinitializes the renderer if the size changed and returns
         * true.
         */
        public final boolean updateRenderer() throws Exception {
            if (renderSuspendedUntilChange) {
                return false;
            }

            if (suspendedDraw) {
                // skip the first draws after a surface change
                if (suspendedDrawCount > 1) {
                    suspendedDraw = false;
                    suspendedDrawCount = 0;

                    if (rendererWidth != surfaceWidth || rendererHeight != surfaceHeight) {
                        rendererInitializing = true;
                        rendererWidth = surfaceWidth;
                        rendererHeight = surfaceHeight;
                        // initialize and then onSurfaceChanged run on the GL thread only when the
                        // surface size differs from the last one used; a change back to the same
                        // size skips both.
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

        public long lastFrameTime = System.nanoTime();

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                long time = System.nanoTime();
                // Waits while less than 5 ms have passed since the last frame, each time parking
                // until about 14.67 ms after it. For example, with 2 ms elapsed it parks about
                // 12.67 ms. The loop repeats only if parking returns before the 5 ms mark.
                while (time - lastFrameTime < 5000000L) {
                    final long limitTime = 14666666L - (time - lastFrameTime);
                    LockSupport.parkNanos(limitTime);
                    time = System.nanoTime();
                }
                // Taken after the wait, so the next frame's pacing counts from the end of this
                // wait.
                lastFrameTime = System.nanoTime();

                if (!terminated && updateRenderer()) {
                    renderer.onDrawFrame(System.nanoTime());
                } else {
                    // Clearing keeps the translucent surface empty while drawing is suspended,
                    // warming up or terminated.
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            } catch (Exception e) {
                // Rethrown unchecked so it reaches the GL thread's uncaught-exception handler and
                // from there handleError.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public IRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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

    @Override
    public void resume() {
        // Forwards only to the renderer; GLSurfaceView's own onResume and onPause are not called
        // here.
        if (renderer != null) {
            renderer.resume();
        }
    }

    @Override
    public void pause() {
        if (renderer != null) {
            renderer.pause();
        }
    }

    public void handleError(final String errorIn, final Throwable ex) {
        AppContext.logger().error(this, errorIn, ex);
        final IFormattedString message = IFormattedText.FACTORY.createString("GL rendering has failed, disable acceleration. Error in " + errorIn + ": " + SystemUtil.getMessage(ex));
        message.setTextColor(Color.RED, 0, message.length());
        // onRenderError is posted to the main looper because handleError is reached from the GL
        // thread, and a Toast needs a looper thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRenderError(message, errorIn, ex);
            }
        });
    }

    /**
     * The default reaction is a long toast; RenderViewFactory overrides it to check notifications
     * and add a message inside the view.
     */
    public void onRenderError(CharSequence message, String errorIn, final Throwable ex) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

}
