/*
 * Draws scrolling text with OpenGL ES 2.0. Each text slice is painted into one shared Bitmap,
 * copied, and stored in a texture slot, then drawn as a textured rectangle that is shifted by the
 * current scroll offset. onInitialize sizes the bitmap and slot arrays, onSurfaceCreated builds
 * the shader program and forgets stale handles, and onSurfaceChanged builds geometry, texture
 * coordinates and the first textures. drawFrame translates the scene, draws the slices and uploads
 * any pending textures. The switcher thread prepares each incoming slice in the slot freed by the
 * outgoing one. A copy of the first textures is kept so a cycle restart can reuse them without
 * painting again.
 */
package com.evbetia.player.ui.component.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.evbetia.player.ui.component.opengl.AllocationTracker;
import com.evbetia.player.ui.component.opengl.GLStripe2d;
import com.evbetia.player.ui.component.opengl.GlBuffer;
import com.evbetia.player.ui.component.opengl.GlException;
import com.evbetia.player.ui.component.opengl.GlProgram;
import com.evbetia.player.ui.component.opengl.GlTexture;
import com.evbetia.player.ui.component.render.IGlRenderer;
import com.evbetia.player.ui.component.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.ui.component.render.rollingtext.slice.TextSlice;
import com.evbetia.player.ui.component.render.util.RenderLog;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class RollingTextGLRenderer extends RollingTextRendererBase implements IGlRenderer {
	/**
	 * Stays 1 until onSurfaceCreated queries the device, so the modulus in drawSlice never divides
	 * by zero.
	 */
	int maxTextureUnits = 1;

	/**
	 * Scratch bitmap shared by all slices; it can be larger than the slice, and onSurfaceChanged
	 * scales texture coordinates to match.
	 */
	Bitmap sliceBitmap;
	Canvas sliceCanvas;

	AllocationTracker allocationTracker;

	// buffer between GlSlice and GlSliceTexture can be re-mapped on screen size change
	GLSliceTexture[] glAllocatedSliceTextures;
	/**
	 * Indexed by on-screen pipeline position, while textures are indexed by the slot id that
	 * slices carry in their data.
	 */
	GLSlice[] glAllocatedSlices;

	// allocate separate slice textures for initial texture, to allow same texture used on cycles change
	GLSliceTexture[] glInitialTextures;

	int pixelHeight;
	int pixelWidth;
	int renderSliceCount;

	Paint markPaint;

	final boolean fillTexture = true;

	/**
	 * GL buffer name for texture coordinates, where 0 means not generated yet; it is reset on each
	 * new context.
	 */
	int iTexVertices;
	GlProgram program = new GlProgram();
	List<GlProgram.GLAttribLocation> attributes = new ArrayList<>();
	List<GlProgram.GLUniformLocation> uniforms = new ArrayList<>();

	private final String vertexShader = "" +
			"uniform mat4 vTransform;" +
			"attribute vec4 vPosition;" +
			"attribute vec2 vTexCoordinate;" +
			"varying vec2 fTexCoordinate;" +
			"void main() {" +
			"  gl_Position = vTransform*vPosition;" +
			"  fTexCoordinate = vTexCoordinate;" +
			"}";

	GlProgram.GLUniformLocation vTransform;
	GlProgram.GLAttribLocation vPosition;
	GlProgram.GLAttribLocation vTexCoordinate;

	private final String fragmentShader = "" +
			"precision mediump float;" +
			"uniform sampler2D fTexture;" +
			"varying vec2 fTexCoordinate;" +
			"void main() {" +
			"  gl_FragColor = texture2D(fTexture, fTexCoordinate);" +
			"}";
	GlProgram.GLUniformLocation fTexture;

	TimeStatCounter drawStatsCounter;

	public RollingTextGLRenderer(CharSequence text, float viewTargetWidth, float viewTargetHeight, boolean isHorizontal, boolean isPositiveDirection, float speed) {
		super(text, viewTargetWidth, viewTargetHeight, isHorizontal, isPositiveDirection, speed);
		if (drawDebugSliceMark)
			markPaint = new Paint();

		// Locations are only registered here, and uniforms get their indices after the program
		// links in onSurfaceCreated.
		uniforms.add(vTransform = new GlProgram.GLUniformLocation("vTransform"));
		attributes.add(vPosition = new GlProgram.GLAttribLocation("vPosition", 1));
		attributes.add(vTexCoordinate = new GlProgram.GLAttribLocation("vTexCoordinate", 2));
		uniforms.add(fTexture = new GlProgram.GLUniformLocation("fTexture"));

		drawStatsCounter = new TimeStatCounter();
	}


	@Override
	protected void onInitialize() {
		// The bitmap is recreated only when it is too small, so it never shrinks. A 200x50 bitmap
		// with a 100x50 slice is kept, and the texture coordinates then reach only u=0.5.
		if (sliceBitmap == null || (sliceBitmap.getWidth() < sliceWidth ||
				sliceBitmap.getHeight() < sliceHeight)) {
			// sliceBitmap recreate on slice size growth
			if (sliceBitmap != null)
				sliceBitmap.recycle();
			sliceBitmap = Bitmap.createBitmap(sliceWidth,
					sliceHeight, Bitmap.Config.ARGB_8888);
			sliceCanvas = new Canvas(sliceBitmap);
		}
		// The arrays only grow, and existing entries are copied over so the GL handles they hold
		// stay valid.
		final boolean sliceSetInvalid = (glAllocatedSlices == null || glAllocatedSlices.length < renderingSliceCount);
		if (sliceSetInvalid) {
			GLSlice[] newAllocatedSlices = new GLSlice[renderingSliceCount];
			GLSliceTexture[] newAllocatedTextures = new GLSliceTexture[renderingSliceCount];
			GLSliceTexture[] newInitialTextures = new GLSliceTexture[renderingSliceCount];

			// keep already allocated slices, allocate only the missing ones
			int i = 0;
			if (glAllocatedSlices != null) {
				i = glAllocatedSlices.length;
				for (int j = 0; j < i; j++) {
					newAllocatedSlices[j] = glAllocatedSlices[j];
					newAllocatedTextures[j] = glAllocatedSliceTextures[j];
					newInitialTextures[j] = glInitialTextures[j];
				}
			}

			for (; i < newAllocatedSlices.length; i++) {
				newAllocatedSlices[i] = new GLSlice(i, allocationTracker);
				newAllocatedTextures[i] = new GLSliceTexture(allocationTracker);
				newInitialTextures[i] = new GLSliceTexture(allocationTracker);
			}
			glAllocatedSlices = newAllocatedSlices;
			glAllocatedSliceTextures = newAllocatedTextures;
			glInitialTextures = newInitialTextures;
		}
		renderSliceCount = renderingSliceCount;
	}

	@Override
	protected void onDestroy() {
		if (sliceBitmap != null)
			sliceBitmap.recycle();
		sliceBitmap = null;
		sliceCanvas = null;

		glAllocatedSlices = null;
		glAllocatedSliceTextures = null;
	}

	/**
	 * Paints the slice into the scratch bitmap, hands a copy to the texture slot and marks the
	 * slice prepared. The GL upload is left for drawFrame or drawSlice on the render thread.
	 */
	private void prepareSliceTexture(TextSlice slice, int allocatedSliceId) {
		GLSliceTexture glSliceTexture = glAllocatedSliceTextures[allocatedSliceId];

		try {
			if (!slice.isEmpty()) {
				// we have two slice passes
				//	  1. generate slice and upload to texture
				//	  2. draw slice texture on rotation vertex
				// an initial slice already uploaded is skipped when prepared outside the switcher thread

				int currentSliceIndex = slice.getSliceIndex();
				// Outside the switcher thread, an initial-range slice whose initial texture is
				// already uploaded is left as it is: no data, no bitmap and no prepared flag is
				// set.
				if (currentSliceIndex < renderingSliceCount && glInitialTextures[currentSliceIndex].textureUploaded &&
						Thread.currentThread() != switcherThread) {
					RenderLog.trace(getClass().getSimpleName(), "prepare slice on render thread, skip initial slice  " + currentSliceIndex);
				} else {
					// The slot id is stored so drawSlice and drawFrame can find this slice's
					// texture.
					slice.setData(allocatedSliceId);

					if (!drawDebugSliceMark) {
						// Erasing to transparent keeps pixels from the previous slice from showing
						// through.
						sliceBitmap.eraseColor(0);
					} else {
						int debugColor = RenderLog.debugcolors[allocatedSliceId % RenderLog.debugcolors.length] + (allocatedSliceId % 5) * 10;
						sliceBitmap.eraseColor(0xafffffff & debugColor);
						markPaint.setColor(Color.BLACK);
						sliceCanvas.drawLine(0, 0, 10, sliceBitmap.getHeight(), markPaint);
						sliceCanvas.drawLine(2, 2, 30, 2, markPaint);
					}
					// The save, clip and restore keep drawing inside the slice area of a possibly
					// larger bitmap, and stop matrix or clip changes from leaking into the next
					// slice.
					sliceCanvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
					sliceCanvas.clipRect(0, 0, sliceWidth, sliceHeight);
					slice.draw(sliceCanvas);
					sliceCanvas.restore();

					// A copy is stored because sliceBitmap is overwritten for the next slice
					// before this one may be uploaded. setBitmap clears textureUploaded, so the
					// copy is uploaded later.
					glSliceTexture.setBitmap(sliceBitmap.copy(sliceBitmap.getConfig(), false), allocatedSliceId);
					slice.setPrepared(true);
				}
			} else {
				// empty slice
				slice.setData(allocatedSliceId);
				// A null bitmap makes upload mark the slot uploaded without creating a texture,
				// and drawSlice skips empty slices.
				glSliceTexture.setBitmap(null, allocatedSliceId);
				slice.setPrepared(true);
			}

		} catch (Exception ex) {
			System.err.println("error preparing slice");
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPrepareSlice(SlicePipeline.SwitchedSlices switched) {
		if (switched.removedSlice == null)
			throw new RuntimeException("no slice to remove, shouldn't happen");
		// The added slice takes over the removed slice's slot id, which keeps the slot count at
		// renderingSliceCount.
		prepareSliceTexture(switched.addedSlice, switched.removedSlice.getData());
	}

	Thread switcherThread;

	@Override
	protected void onSwitcherThreadInit() {
		// Recorded so prepareSliceTexture can tell switcher-thread calls from render-thread calls.
		switcherThread = Thread.currentThread();
	}

	@Override
	protected void onSwitcherThreadExit() {
		switcherThread = null;
	}

	@Override
	public void onSurfaceCreated(EGLConfig config, EGLContext context, EGLDisplay display, EGL10 egl) throws Exception {
		// A new context makes old handles meaningless, so they are cleared without GL deletion.
		if (allocationTracker != null) {
			allocationTracker.clearAll();
			allocationTracker.setVerifyThread(Thread.currentThread());
		}

		if (glAllocatedSlices != null) {
			for (int i = 0; i < glAllocatedSlices.length; i++) {
				glAllocatedSlices[i].clear();
				glAllocatedSliceTextures[i].clear();
				glInitialTextures[i].clear();
			}
		}

		iTexVertices = 0;

		int[] maxTextureResult = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxTextureResult, 0);
		maxTextureUnits = maxTextureResult[0];

		// prepare opengl
		GLES20.glClearDepthf(1.0f);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		GLES20.glDisable(GLES20.GL_DITHER);

		Matrix.setIdentityM(vertexTransform, 0);

		GLES20.glFrontFace(GLES20.GL_CCW);
		// Back faces are culled with counter-clockwise as front, so any rectangle wound clockwise
		// would not appear.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		program.createProgram(vertexShader, fragmentShader, attributes.toArray(new GlProgram.GLAttribLocation[attributes.size()]));

		for (GlProgram.GLUniformLocation uniform : uniforms) {
			// A failed lookup is only logged, and drawing goes on with whatever index was
			// returned.
			uniform.index = GLES20.glGetUniformLocation(program.getProgram(), uniform.name);
			int glerr = GLES20.glGetError();
			if (glerr != GLES20.GL_NO_ERROR)
				Log.w(getClass().getSimpleName(), "can't get location for " + uniform.name + " " + GlException.getGlErrorMessage(glerr));
		}

		GLES20.glUseProgram(program.getProgram());
		GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);
	}

	/**
	 * Converts a slice's pixel rectangle to normalized device coordinates. With width 1000, slice
	 * width 250 and renderIndex 1, the negative direction gives x from -0.5 to 0. The positive
	 * direction uses index -2 and gives x from -2 to -1.5, off screen to the left.
	 */
	private void setSliceBounds(GLSlice slice) {
		if (isHorizontal) {
			int index = !isPositiveDirection ? slice.renderIndex : (-slice.renderIndex - 1);
			float yOffset = 2.0f * drawOffsetY / pixelHeight;
			float xOffset = 2.0f * index * sliceWidth / pixelWidth;
			slice.setBounds(-1 + xOffset, 1 - yOffset, -1 + 2.0f * sliceWidth / pixelWidth + xOffset, 1 - 2.0f * sliceHeight / pixelHeight - yOffset);
		} else {
			int index = !isPositiveDirection ? slice.renderIndex : (-slice.renderIndex - 1);
			float xOffset = 2.0f * drawOffsetX / pixelWidth;
			float yOffset = 2.0f * index * sliceHeight / pixelHeight;
			slice.setBounds(-1 + xOffset, 1 - yOffset, -1 + 2.0f * sliceWidth / pixelWidth + xOffset, 1 - 2.0f * sliceHeight / pixelHeight - yOffset);
		}
	}


	float[] vertexTransform = new float[16];

	/**
	 * Volatile because it is set outside the render thread and read in drawFrame.
	 */
	volatile boolean updatePerformed = false;

	@Override
	protected void onUpdatePerformed() {
		updatePerformed = true;
	}

	/**
	 * Also rebuilds everything after an update, and needs onInitialize to have allocated the
	 * arrays and bitmap first.
	 */
	@Override
	public void onSurfaceChanged(int width, int height) throws Exception {
		if (drawStatsCounter != null)
			drawStatsCounter.start();

		// free slice resources
		for (int i = 0; i < glAllocatedSlices.length; i++) {
			glAllocatedSlices[i].delete();
			glAllocatedSliceTextures[i].delete();
			glInitialTextures[i].delete();
		}

		// verify that all tracked GL resources were released
		if (allocationTracker != null && allocationTracker.getAllocationsSize() != 0) {
			RenderLog.error(this.getClass().getSimpleName(), "GL leak: " + allocationTracker.getAllocationsSize() + " resources retained after clean");
		}

		GLES20.glViewport(0, 0, width, height);

		pixelWidth = width;
		pixelHeight = height;

		// Four u,v pairs limited to the slice part of the bitmap. With a 100x50 slice in a 200x100
		// bitmap, u and v each reach 0.5.
		float texcoord[] = {
				0.0f, 0.0f,
				0.0f, (float) ((double) sliceHeight / sliceBitmap.getHeight()),
				(float) ((double) sliceWidth / sliceBitmap.getWidth()), (float) ((double) sliceHeight / sliceBitmap.getHeight()),
				(float) ((double) sliceWidth / sliceBitmap.getWidth()), 0.0f
		};
		int[] vertex = new int[1];
		if (iTexVertices == 0) {
			GLES20.glGenBuffers(1, vertex, 0);
			iTexVertices = vertex[0];
		}
		GlBuffer.setFloatBuffer(iTexVertices, GLES20.GL_ARRAY_BUFFER, texcoord);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iTexVertices);
		// The attribute keeps this buffer after the unbind below, and drawSlice rebinds only
		// vPosition.
		GLES20.glVertexAttribPointer(vTexCoordinate.index, 2, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glEnableVertexAttribArray(vTexCoordinate.index);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// upload textures to texture buffers
		// assume render thread here

		for (int sliceIndex = 0; sliceIndex < renderingSliceCount; sliceIndex++) {
			GLSlice slice = glAllocatedSlices[sliceIndex];
			slice.delete();
			setSliceBounds(slice);
			slice.upload();

			// Each initial slice is painted and uploaded on the render thread.
			TextSlice sourceSlice = renderingSlices.get(sliceIndex);
			prepareSliceTexture(sourceSlice, sliceIndex);

			GLSliceTexture pipelineTexture = glAllocatedSliceTextures[sliceIndex];
			pipelineTexture.upload();
			// The initial texture shares the GL handle of the pipeline slot.
			glInitialTextures[sliceIndex].assign(glAllocatedSliceTextures[sliceIndex]);
			// mark initial as kept until GL context destroyed, so it can be used onCycleChange
			pipelineTexture.keepOnDelete(true);
		}
	}

	@Override
	protected void onResetOnCycleRestart() throws GlException {
		// Slot i must hold slice i so that initial texture i matches it.
		if (renderingSlices.get(0).getSliceIndex() != 0)
			throw new RuntimeException("expected first slice on cycle restart");

		for (int i = 0; i < renderingSliceCount; i++) {
			// free and reassign display textures with initial texture from first slices
			GLSliceTexture pipelineTexture = glAllocatedSliceTextures[i];
			// A slot still marked keepOnDelete only forgets the shared handle, while a slot
			// holding a later texture frees it. The slot then takes the initial handle again.
			pipelineTexture.delete();
			pipelineTexture.assign(glInitialTextures[i]);
			pipelineTexture.keepOnDelete(true);
			TextSlice slice = renderingSlices.get(i);
			// Slot ids are reset to match the reassigned textures.
			slice.setData(i);
			slice.setPrepared(true);
		}
	}

	long lastNoOffsetLog;

	@Override
	public void drawFrame(long frameTimerMillis) throws Exception {
		// The rebuild is done here because GL calls need the render thread's context.
		if (updatePerformed) {
			updatePerformed = false;
			onSurfaceChanged(pixelWidth, pixelHeight);
		}

		// prepare frame data
		if (!updateOffset(frameTimerMillis)) {
			if (System.currentTimeMillis() - lastNoOffsetLog > 1000) {
				lastNoOffsetLog = System.currentTimeMillis();
			}
			// nothing to draw
		} else {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			// Apply the projection and view transformation
			Matrix.setIdentityM(vertexTransform, 0);
			// Device coordinates span 2 units per screen size, so drawOffsetX 100 on a 1000-pixel
			// width moves by 0.2. The y offset is negated because device y grows upward.
			if (isHorizontal)
				Matrix.translateM(vertexTransform, 0, 2.0f * drawOffsetX / pixelWidth, 0, 0);
			else
				Matrix.translateM(vertexTransform, 0, 0, -2.0f * drawOffsetY / pixelHeight, 0);

			GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);

			drawSlices();

			// upload prepared slice textures that are not uploaded yet
			for (int renderSliceIndex = 0; renderSliceIndex < renderingSliceCount; renderSliceIndex++) {
				TextSlice displaySlice = renderingSlices.get(renderSliceIndex);
				if (!displaySlice.isEmpty() && displaySlice.isPrepared()) {
					if (!glAllocatedSliceTextures[displaySlice.getData()].textureUploaded)
						glAllocatedSliceTextures[displaySlice.getData()].upload();
				}
			}
		}
	}

	@Override
	protected void drawSlice(TextSlice slice, int slicePipelineIndex, int slicePixelSize) throws GlException {
		if (!slice.isEmpty()) {
			// Negative pipeline indices are folded to their absolute value to pick the rectangle.
			if (slicePipelineIndex < 0)
				slicePipelineIndex = -slicePipelineIndex;
			GLSlice renderRect = glAllocatedSlices[slicePipelineIndex];
			GLSliceTexture displayTexture = glAllocatedSliceTextures[slice.getData()];
			if (!slice.isPrepared()) {
				//nothing to draw yet, slice in process
			} else {
				if (!displayTexture.textureUploaded) {
					displayTexture.upload();
				}
				// The texture unit cycles by pipeline index, so with one unit every slice uses
				// unit 0.
				int textureUnit = slicePipelineIndex % maxTextureUnits;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
				GLES20.glUniform1i(fTexture.index, textureUnit);
				displayTexture.bind();

				renderRect.bind();
				GLES20.glEnableVertexAttribArray(vPosition.index);
				// Positions are read from the rectangle's bound buffer, two floats per vertex.
				GLES20.glVertexAttribPointer(vPosition.index, 2, GLES20.GL_FLOAT, false, 0, 0);
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, renderRect.getIndexLength(), GLES20.GL_UNSIGNED_SHORT, 0);

				renderRect.unbind();
				displayTexture.unbind();
			}
		}
	}

	@Override
	public void onDestroyContext() throws Exception {
	}


	/**
	 * Wraps one GLStripe2d rectangle for a fixed pipeline position.
	 */
	static class GLSlice {
		GLStripe2d renderRect;

		int renderIndex;

		public GLSlice(int renderIndex, AllocationTracker allocationTracker) {
			this.renderIndex = renderIndex;
			renderRect = new GLStripe2d();
			renderRect.setAllocationTracker(allocationTracker);
		}

		public void setBounds(float left, float top, float right, float bottom) {
			// discard previous config and reallocate
			renderRect.delete();
			renderRect.createRect(left, top, right, bottom);
		}

		public void upload() throws GlException {
			delete();
			renderRect.init();

		}

		public void delete() {
			if (renderRect != null)
				renderRect.delete();
		}

		public int getIndexLength() {
			return renderRect.indices.length;
		}

		public void bind() throws GlException {
			renderRect.bind();
		}

		public void unbind() throws GlException {
			renderRect.unbind();
		}

		public void clear() {
			if (renderRect != null)
				renderRect.clearHandle();
		}
	}

	/**
	 * Holds a pending bitmap and a GL texture handle. textureUploaded tells whether the handle
	 * holds the current bitmap, and keepOnDelete makes delete forget a shared handle instead of
	 * freeing it.
	 */
	static class GLSliceTexture {
		// handle allocated texture
		GlTexture texture;

		boolean textureUploaded = false;
		boolean keepOnDelete = false;

		Bitmap textureBitmap;
		int index;

		public GLSliceTexture(AllocationTracker allocationTracker) {
			this.texture = new GlTexture();
			texture.antialias = true;
			texture.setAllocationTracker(allocationTracker);
		}

		/**
		 * This constructor attaches no allocation tracker.
		 */
		public GLSliceTexture(boolean antialias) {
			this.texture = new GlTexture();
			this.texture.antialias = antialias;
		}

		public void keepOnDelete(boolean keep) {
			keepOnDelete = keep;
		}

		public void setBitmap(Bitmap textureBitmap, int bitmapIndex) {
			this.textureUploaded = false;
			this.textureBitmap = textureBitmap;
			this.index = bitmapIndex;
		}

		public void upload() throws GlException {
			// With a null bitmap, the slot is marked uploaded without any texture being created.
			if (!textureUploaded) {
				delete();
				if (textureBitmap != null)
					texture.init(textureBitmap);
				textureUploaded = true;
				// The new handle belongs to this slot, so it no longer needs protecting.
				keepOnDelete = false;
			}
		}

		/**
		 * Both objects then point at the same GL texture, and the bitmap is not shared.
		 */
		public void assign(GLSliceTexture other) {
			this.texture.setHandle(other.texture.getHandle());
			this.textureUploaded = other.textureUploaded;
		}

		public void delete() {
			// Handles of 0 or less are treated as no texture.
			if (texture.getHandle() > 0) {
				if (!keepOnDelete) {
					texture.delete();
				} else {
					texture.clearHandle();
				}
			}
			this.textureUploaded = false;
			this.index = -1;
		}

		public void bind() throws GlException {
			texture.bind();
		}

		public void unbind() throws GlException {
			texture.unbind();
		}

		public void clear() {
			// reset handle index without deletion
			texture.clearHandle();
			this.textureUploaded = false;
			this.index = -1;
		}
	}

}
