/*
 * Scrolls text with OpenGL ES 2.0 by drawing each text slice into one shared bitmap, loading it
 * into a texture and drawing it on a quad placed by its render position, while a per-frame
 * translation matrix moves all quads by the current offset. Calls must come in order: onInitialize
 * sizes the bitmap and arrays, onSurfaceCreated builds the program and drops old handles,
 * onSurfaceChanged builds the quads and uploads the first textures, and then drawFrame runs each
 * frame. onPrepareSlice draws incoming slices into the bitmap, and drawSlice or drawFrame upload
 * them later. glInitialTextures shares the handles of the first set of textures, so a cycle
 * restart can reuse them without redrawing.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.evbetia.player.platform.impl.ui.view.opengl.AllocationTracker;
import com.evbetia.player.platform.impl.ui.view.opengl.GLStripe2d;
import com.evbetia.player.platform.impl.ui.view.opengl.GlBuffer;
import com.evbetia.player.platform.impl.ui.view.opengl.GlException;
import com.evbetia.player.platform.impl.ui.view.opengl.GlProgram;
import com.evbetia.player.platform.impl.ui.view.opengl.GlTexture;
import com.evbetia.player.platform.impl.ui.view.render.IGlRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class RollingTextGLRenderer extends RollingTextRendererBase implements IGlRenderer {

    /**
     * Multiplies each quad vertex by vTransform, the scroll translation, and passes texture
     * coordinates through unchanged.
     */
    public final String vertexShader =
            "uniform mat4 vTransform;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 vTexCoordinate;" +
                    "varying vec2 fTexCoordinate;" +
                    "void main() {" +
                    "  gl_Position = vTransform*vPosition;" +
                    "  fTexCoordinate = vTexCoordinate;" +
                    "}";

    /**
     * Outputs the slice texture's colour as is, so transparency comes from the bitmap's alpha.
     */
    public final String fragmentShader =
            "precision mediump float;" +
                    "uniform sampler2D fTexture;" +
                    "varying vec2 fTexCoordinate;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(fTexture, fTexCoordinate);" +
                    "}";

    /**
     * One on-screen quad whose position comes from renderIndex in setSliceBounds; the texture it
     * shows is chosen separately in drawSlice.
     */
    public static class GLSlice {
        public int renderIndex;
        public GLStripe2d renderRect;

        public GLSlice(int renderIndex, AllocationTracker allocationTracker) {
            this.renderIndex = renderIndex;
            renderRect = new GLStripe2d();
            renderRect.setAllocationTracker(allocationTracker);
        }

        /**
         * Only rebuilds the geometry; upload must follow before the new bounds reach GL.
         */
        public void setBounds(float xMin, float yMin, float xMax, float yMax) {
            renderRect.delete();
            renderRect.createRect(xMin, yMin, xMax, yMax);
        }

        /**
         * Deletes any previous GL buffers first, so repeated calls (as onSurfaceChanged makes) do
         * not pile up allocations.
         */
        public void upload() throws GlException{
            delete();
            renderRect.init();
        }

        public void delete() {
            if (renderRect != null) {
                renderRect.delete();
            }
        }

        public int getIndexLength(){
            return renderRect.indices.length;
        }

        public void bind() throws GlException {
            renderRect.bind();
        }

        public void unbind() throws GlException {
            renderRect.unbind();
        }

        /**
         * Forgets the handle without a GL delete; onSurfaceCreated uses this because handles from
         * the previous context are no longer valid.
         */
        public void clear() {
            if (renderRect != null) {
                renderRect.clearHandle();
            }
        }
    }

    /**
     * A texture slot plus the bitmap waiting to be uploaded; textureUploaded is false while an
     * upload is pending, and keepOnDelete marks a handle shared with another holder.
     */
    public static class  GLSliceTexture {

        public GlTexture texture;
        public boolean textureUploaded = false;
        public Bitmap textureBitmap;
        public int index;
        public boolean keepOnDelete = false;

        public GLSliceTexture(AllocationTracker allocationTracker) {
            texture = new GlTexture();
            texture.antialias = true;
            texture.setAllocationTracker(allocationTracker);
        }

        /**
         * Unlike the other constructor, this one attaches no allocation tracker.
         */
        public GLSliceTexture(boolean antialias) {
            texture = new GlTexture();
            texture.antialias = antialias;
        }

        public void keepOnDelete(boolean keep) {
            keepOnDelete = keep;
        }

        public void setBitmap(Bitmap bitmap, int bitmapIndex) {
            textureUploaded = false;
            textureBitmap = bitmap;
            index = bitmapIndex;
        }

        /**
         * Runs only when an upload is pending; a null bitmap (empty slice) creates no texture but
         * still counts as uploaded. The fresh handle belongs to this object, so keepOnDelete is
         * cleared.
         */
        public void upload() throws GlException {
            if (!textureUploaded) {
                delete();
                if (null != textureBitmap) {
                    texture.init(textureBitmap);
                }
                textureUploaded = true;
                keepOnDelete = false;
            }
        }

        /**
         * Shares the GL handle instead of copying pixels, so both objects then name the same
         * texture; the caller must set keepOnDelete on one side to stop a double delete.
         */
        public void assign(GLSliceTexture other) {
            this.texture.setHandle(other.texture.getHandle());
            this.textureUploaded = other.textureUploaded;
        }

        /**
         * With keepOnDelete the handle is only dropped, so the texture stays alive for its other
         * holder; in either case the slot is reset to not uploaded with index -1.
         */
        public void delete() {
            if (texture.getHandle() > 0) {
                if (!keepOnDelete) {
                    texture.delete();
                } else {
                    texture.clearHandle();
                }
            }
            textureUploaded = false;
            index = -1;
        }

        public void bind() throws GlException {
            texture.bind();
        }

        public void unbind() throws GlException {
            texture.unbind();
        }

        public void clear() {
            texture.clearHandle();
            textureUploaded = false;
            index = -1;
        }

    }

    /**
     * May be null; every use here checks for that first.
     */
    public AllocationTracker allocationTracker;

    // for slice rendering
    public final boolean fillTexture=true;
    public GlProgram program = new GlProgram();
    public GlProgram.GLAttribLocation vPosition;
    public GlProgram.GLAttribLocation vTexCoordinate;
    public GlProgram.GLUniformLocation vTransform;
    public GlProgram.GLUniformLocation fTexture;
    /**
     * The attributes go to createProgram; the uniforms are looked up by name after linking in
     * onSurfaceCreated.
     */
    public List<GlProgram.GLAttribLocation> attributes = new ArrayList<>();
    public List<GlProgram.GLUniformLocation> uniforms  = new ArrayList<>();

    /**
     * GL buffer name for the texture coordinates shared by all quads; 0 means it has not been
     * created yet for the current surface.
     */
    public int iTexVertices;
    public int pixelWidth;
    public int pixelHeight;

    public TimeStatCounter drawStatsCounter = new TimeStatCounter();
    public float[] vertexTransform = new float[16];
    /**
     * Set in onSurfaceCreated; drawSlice picks the unit as the quad index modulo this value.
     */
    public int maxTextureUnits = 1;

    /**
     * Indexed by a slice's data value, the slot prepareSliceTexture drew it into, not by render
     * position.
     */
    public GLSliceTexture glAllocatedSliceTextures[];
    public GLSliceTexture glInitialTextures[];
    /**
     * Indexed by render position, matching the quad index in drawSlice.
     */
    public GLSlice glAllocatedSlices[];
    public Bitmap sliceBitmap; // used to redraw slices.
    public Canvas sliceCanvas;
    public Paint markPaint;

    public int renderSliceCount;

    /**
     * Volatile so that a flag set by onUpdatePerformed on another thread is seen by drawFrame.
     */
    public volatile boolean updatePerformed=false;

    public RollingTextGLRenderer(CharSequence textString, float viewWidth, float viewHeight,
                                 boolean isHorizontalMode, boolean isOnscreenAxisDirectionPositive,
                                 float speed) {
        super(textString, viewWidth, viewHeight,
                isHorizontalMode, isOnscreenAxisDirectionPositive, speed);
        if (drawDebugSliceMark) {
            markPaint = new Paint();
        }
        vertexTransform = new float[16];
        vTransform = new GlProgram.GLUniformLocation("vTransform");
        uniforms.add(vTransform);
        vPosition = new GlProgram.GLAttribLocation("vPosition", 1);
        attributes.add(vPosition);
        vTexCoordinate = new GlProgram.GLAttribLocation("vTexCoordinate",2);
        attributes.add(vTexCoordinate);
        fTexture = new GlProgram.GLUniformLocation("fTexture");
        uniforms.add(fTexture);
    }

    @Override
    public void onInitialize(){
        // The bitmap only grows and is reused while it is large enough, so it can be bigger than a
        // slice; onSurfaceChanged scales texture coordinates to cover just the slice area.
        if (null == sliceBitmap || sliceBitmap.getWidth() < sliceWidth || sliceBitmap.getHeight() < sliceHeight) {
            if (null != sliceBitmap) {
                sliceBitmap.recycle();
            }
            sliceBitmap = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
            sliceCanvas = new Canvas(sliceBitmap);
        }
        // The arrays only grow: existing entries keep their GL objects and new ones are appended,
        // e.g. growing from 3 to 5 keeps entries 0 to 2 and creates 3 and 4.
        if (null == glAllocatedSlices || glAllocatedSlices.length < renderingSliceCount) {
            GLSlice[] newSlices = new GLSlice[renderingSliceCount];
            GLSliceTexture newTextures[] = new GLSliceTexture[renderingSliceCount];
            GLSliceTexture newTexturesInit[] = new GLSliceTexture[renderingSliceCount];

            int curCnt=0;
            if (null != glAllocatedSlices) {
                curCnt = glAllocatedSlices.length;
                for (int ind=0; ind<curCnt; ++ind) {
                    newSlices[ind] = glAllocatedSlices[ind];
                    newTextures[ind] = glAllocatedSliceTextures[ind];
                    newTexturesInit[ind] = glInitialTextures[ind];
                }
            }
            for (int ind=curCnt; ind<renderingSliceCount; ++ind) {
                newSlices[ind] = new GLSlice(ind, allocationTracker);
                newTextures[ind] = new GLSliceTexture(allocationTracker);
                newTexturesInit[ind] = new GLSliceTexture(allocationTracker);
            }
            glAllocatedSlices = newSlices;
            glAllocatedSliceTextures = newTextures;
            glInitialTextures = newTexturesInit;
        }
        renderSliceCount = renderingSliceCount;
    }

    @Override
    public void onDestroy() {
        // Frees the bitmap pixels and drops the slice arrays, so onInitialize must run again
        // before the next surface setup.
        if (null != sliceBitmap ) {
            sliceBitmap.recycle();
        }
        sliceBitmap = null;
        sliceCanvas = null;
        glAllocatedSlices = null;
        glAllocatedSliceTextures = null;
    }

    /**
     * Draws the slice into the shared bitmap and attaches it to texture slot index without
     * uploading; setData(index) records the slot so drawSlice can find the texture.
     */
    public final void prepareSliceTexture(TextSlice slice, int index) {
        GLSliceTexture texture = glAllocatedSliceTextures[index];
        try {
            if (!slice.isEmpty()) {
                int sliceIndex = slice.getSliceIndex();
                // Among the first renderingSliceCount slices, a slice whose initial texture is
                // already uploaded is skipped unless the call comes from the switcher thread; it
                // is then left without new data or the prepared flag.
                if (sliceIndex < renderingSliceCount && glInitialTextures[sliceIndex].textureUploaded &&
                        Thread.currentThread() != switcherThread) {
                    RenderLog.trace(getClass().getSimpleName(),"prepare slice on render thread, skip initial slice  " + sliceIndex);
                } else {

                    slice.setData(index);
                    SystemClock.elapsedRealtime();

                    if (!drawDebugSliceMark) {
                        sliceBitmap.eraseColor(Color.TRANSPARENT);
                    } else {

                        // Debug mode tints each slot by index, and the mask caps alpha at 0xAF so
                        // the text stays visible through the tint.
                        int debugcolors[] = RenderLog.debugcolors;
                        int color = debugcolors[index % debugcolors.length];

                        color += (index % 5) * 10;
                        sliceBitmap.eraseColor(color & 0xAFFFFFFF);
                        markPaint.setColor(Color.BLACK);
                        sliceCanvas.drawLine(0, 0, 10, sliceBitmap.getHeight(), markPaint);
                        sliceCanvas.drawLine(2, 2, 30, 2, markPaint);
                    }

                    // The clip keeps drawing within the slice area, since the bitmap may be larger
                    // than one slice.
                    sliceCanvas.save();
                    sliceCanvas.clipRect(0, 0, sliceWidth, sliceHeight);
                    slice.draw(sliceCanvas);
                    sliceCanvas.restore();

                    // The texture keeps a reference to the shared bitmap, so its upload uses
                    // whatever the bitmap holds at that time.
                    texture.setBitmap(sliceBitmap, index);

                    slice.setPrepared(true);
                }
            } else {
                // Empty slices get no bitmap and are still marked prepared, so they never block;
                // drawSlice skips them.
                slice.setData(index);
                texture.setBitmap(null, index);
                slice.setPrepared(true);
            }
        } catch (Exception e){
            System.err.println("error preparing slice");
            e.printStackTrace();
        }

    }

    @Override
    public void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlice) {
        TextSlice addedSlice = switchedSlice.addedSlice;
        TextSlice oldSlice = switchedSlice.removedSlice;
        if (null == oldSlice) {
            throw new RuntimeException("no slice to remove, shouldn't happen");
        }
        prepareSliceTexture(addedSlice, oldSlice.getData());
    }


    public Thread switcherThread;

    @Override
    public void onSwitcherThreadInit() {
        // Recorded so prepareSliceTexture can tell switcher-thread calls from render-thread calls.
        switcherThread = Thread.currentThread();
    }

    @Override
    public void onSwitcherThreadExit() {
        switcherThread = null;
    }


    @Override
    public void onSurfaceCreated(EGLConfig config, EGLContext context, EGLDisplay display, EGL10 egl) throws Exception {
        // A new surface means handles from before are invalid, so tracker records and handles are
        // cleared without GL deletes.
        if (null != allocationTracker) {
            allocationTracker.clearAll();
            allocationTracker.setVerifyThread(Thread.currentThread());
        }
        if (null != glAllocatedSlices) {
            for (int i = 0; i < glAllocatedSlices.length; i++) {
                glAllocatedSlices[i].clear();
                glAllocatedSliceTextures[i].clear();
                glInitialTextures[i].clear();
            }
        }
        iTexVertices = 0;
        int[] bufferName = new int[1];

        // Each GL call is followed by glGetError, and any error is raised through GlException to
        // stop the setup.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, bufferName, 0);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glGetIntegerv GL_MAX_TEXTURE_IMAGE_UNITS" , error);
        }
        maxTextureUnits = bufferName[0];

        // surface setup
        GLES20.glClearDepthf(1.0f);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glClearDepthf" , error);
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glDisable GL_DEPTH_TEST" , error);
        }

        GLES20.glDisable(GLES20.GL_DITHER);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glDisable GL_DITHER" , error);
        }

        GLES20.glFrontFace(GLES20.GL_CCW);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glFrontFace" , error);
        }

        // With counter-clockwise front faces, any triangle that appears clockwise on screen is
        // culled and not drawn.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error GL_CULL_FACE" , error);
        }
        GLES20.glCullFace(GLES20.GL_BACK);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error GL_BACK" , error);
        }

        // A failed uniform lookup only logs a warning, keeping whatever location GL returned.
        program.createProgram(vertexShader, fragmentShader, attributes.toArray(new GlProgram.GLAttribLocation[attributes.size()]));
        GLES20.glUseProgram(program.getProgram());
        for (GlProgram.GLUniformLocation uniform : uniforms) {
            uniform.index = GLES20.glGetUniformLocation(program.getProgram(), uniform.name);
            int locationError = GLES20.glGetError();
            if (locationError != GLES20.GL_NO_ERROR) {
                Log.w(getClass().getSimpleName(), "can't get location for " + uniform.name + " "+ GlException.getGlErrorMessage(locationError));
            }
        }

        // The identity matrix applies until drawFrame sets the scroll translation.
        Matrix.setIdentityM(vertexTransform, 0);
        GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glUniformMatrix4fv" , error);
        }
    }

    public long lastNoOffsetLog = 0;

    /**
     * Converts a render position to normalized device coordinates, with x from -1 at the left and
     * y from 1 at the top. Horizontally, with pixelWidth 1000, sliceWidth 250 and renderIndex 1, a
     * negative direction gives x from -0.5 to 0, while a positive direction uses index -2 and
     * gives x from -2 to -1.5, off the left edge. Vertical mode stacks slices down from the top in
     * the same way.
     */
    public final void setSliceBounds(GLSlice slice)
    {
        float xMin, xMax, yMin, yMax;
        if (isHorizontal) {
            int index = isPositiveDirection ? -1-slice.renderIndex : slice.renderIndex;

            xMin = (-1.0f + 2.0f * index * sliceWidth / pixelWidth);
            xMax = xMin + 2.0f * sliceWidth / pixelWidth;

            yMin = 1.0f   - 2.0f * drawOffsetY / pixelHeight;
            yMax = yMin - 2.0f * (sliceHeight ) / pixelHeight;
        } else {
            int index = isPositiveDirection ? -1-slice.renderIndex : slice.renderIndex;

            xMin = -1.0f + 2.0f * drawOffsetX / pixelWidth;
            xMax = xMin + 2.0f * sliceWidth / pixelWidth;

            yMin = 1.0f - 2.0f * index * sliceHeight / pixelHeight;
            yMax = yMin - 2.0f * sliceHeight / pixelHeight;
        }
        slice.setBounds(xMin, yMin, xMax, yMax);
    }

    @Override
    public void onUpdatePerformed() {
        updatePerformed = true;
    }

    /**
     * Rebuilds all GL state for the new size: frees every quad and texture (shared handles are
     * only dropped), reports any leaked allocations, then recreates everything. It needs
     * onInitialize to have set up sliceBitmap and the arrays.
     */
    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        if (null != drawStatsCounter) {
            drawStatsCounter.start();
        }
        for (int i = 0; i < glAllocatedSlices.length; i++) {
            glAllocatedSlices[i].delete();
            glAllocatedSliceTextures[i].delete();
            glInitialTextures[i].delete();
        }
        if (null != allocationTracker) {
            if (allocationTracker.getAllocationsSize() != 0) {
                RenderLog.error(getClass().getSimpleName(),"GL leak: " + allocationTracker.getAllocationsSize() + " resources retained after clean");
            }
        }

        GLES20.glViewport(0, 0, width, height);

        pixelWidth=width;
        pixelHeight=height;

        // Limits sampling to the slice area of a possibly larger bitmap, e.g. sliceWidth 200 in a
        // 256-wide bitmap gives 0.78125.
        float textureXMax = (float)(((double)sliceWidth) / (double)sliceBitmap.getWidth());
        float textureYMax = (float)(((double)sliceHeight) / (double)sliceBitmap.getHeight());

        // texture coordinates setup
        float[] textureCoordinates = {
                0.0f, 0.0f,
                0.0f, textureYMax,
                textureXMax, textureYMax,
                textureXMax, 0.0f
        };
        int textureIndexBufferName[] = new int[1];

        if (0 == iTexVertices) {
            GLES20.glGenBuffers(1, textureIndexBufferName, 0);
            iTexVertices = textureIndexBufferName[0];
        }

        GlBuffer.setFloatBuffer(iTexVertices, GLES20.GL_ARRAY_BUFFER, textureCoordinates);

        // static
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iTexVertices);
        GLES20.glVertexAttribPointer(vTexCoordinate.index, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(vTexCoordinate.index);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);


        // Per render position, the quad is rebuilt and slice i is drawn and uploaded at once,
        // before the next slice overwrites the shared bitmap. The handle is then shared into
        // glInitialTextures and marked keepOnDelete, so later reuse of the slot does not free it.
        for (int ind = 0; ind<renderingSliceCount; ++ind) {
            GLSlice slice = glAllocatedSlices[ind];
            slice.delete();
            setSliceBounds(slice);
            slice.upload();
            prepareSliceTexture(renderingSlices.get(ind), ind);
            glAllocatedSliceTextures[ind].upload();
            glInitialTextures[ind].assign(glAllocatedSliceTextures[ind]);
            glAllocatedSliceTextures[ind].keepOnDelete(true);
        }
    }

    @Override
    public void onResetOnCycleRestart() throws GlException {
        if (renderingSlices.get(0).getSliceIndex() != 0) {
            throw new RuntimeException("expected first slice on cycle restart");
        }
        for (int ind=0; ind<renderingSliceCount; ++ind) {
            GLSliceTexture texture = glAllocatedSliceTextures[ind];
            texture.delete();
            texture.assign(glInitialTextures[ind]); // move initial texture and don't delete it in the next call to delete
            texture.keepOnDelete(true);
            TextSlice slice = renderingSlices.get(ind);
            slice.setData(ind);
            slice.setPrepared(true);
        }
    }

    @Override
    public void onDestroyContext() throws Exception {

    }

    @Override
    public void drawFrame(long updateTime) throws Exception {
        // Parameter changes are applied by rerunning the full surface rebuild at the current size.
        if (updatePerformed) {
            updatePerformed = false;
            // reloads all slices with the updated parameters
            onSurfaceChanged(pixelWidth, pixelHeight);
        }

        boolean offsetUpdated = updateOffset(updateTime);

        // When the offset has not changed, nothing is cleared or drawn and the previous frame
        // stays on screen.
        if (!offsetUpdated) {
            if (SystemClock.elapsedRealtime() - lastNoOffsetLog > 1000) {
                lastNoOffsetLog = SystemClock.elapsedRealtime();
            }
            return;
        }

        // render
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Turns the pixel offset into device units, e.g. drawOffsetX 100 on a 1000-pixel width
        // moves quads by 0.2; the vertical offset is negated because y points up in device space.
        Matrix.setIdentityM(vertexTransform, 0);

        if (isHorizontal) {
            Matrix.translateM(vertexTransform, 0, drawOffsetX * 2.0f / pixelWidth, 0, 0f);
        } else {
            Matrix.translateM(vertexTransform, 0, 0, drawOffsetY * -2.0f / pixelHeight, 0f);
        }
        GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);
        drawSlices();

        // Uploads pending textures of prepared slices after drawing, so they are ready for later
        // frames.
        for (int sInd=0; sInd<renderingSliceCount; ++sInd) {
            TextSlice slice = renderingSlices.get(sInd);
            if ((!slice.isEmpty()) && slice.isPrepared()) {
                if (!glAllocatedSliceTextures[slice.getData()].textureUploaded) {
                    glAllocatedSliceTextures[slice.getData()].upload();
                }
            }
        }
    }

    /**
     * Draws one quad chosen by sliceIndex with the texture found through slice.getData(); empty or
     * unprepared slices are skipped, and a pending upload is done first.
     */
    @Override
    public void drawSlice(TextSlice slice, int sliceIndex, int sliceSize)
            throws GlException {

        if (slice.isEmpty()) {
            return;
        }
        // A negative index addresses the same quad as its absolute value.
        if(sliceIndex < 0) {
            // current-previous slices
            sliceIndex = -sliceIndex;
        }
        GLSlice glSlice = glAllocatedSlices[sliceIndex];
        GLSliceTexture texture = glAllocatedSliceTextures[slice.getData()];

        if (slice.isPrepared()) {
            if (!texture.textureUploaded) {
                texture.upload();
            }
            int textureUnit = sliceIndex % maxTextureUnits;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
            GLES20.glUniform1i(fTexture.index, textureUnit);
        } else {
            return;
        }

        texture.bind();

        glSlice.bind();

        // Positions are read from the bound quad buffer at two floats per vertex, while texture
        // coordinates come from the shared buffer set up in onSurfaceChanged.
        GLES20.glEnableVertexAttribArray(vPosition.index);
        GLES20.glVertexAttribPointer(vPosition.index, 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, glSlice.getIndexLength(),
                GLES20.GL_UNSIGNED_SHORT, 0);

        glSlice.unbind();

        texture.unbind();
    }

}
