/*
 * Holds a 2D triangle mesh as x,y float vertices and short indices, uploads them into a vertex
 * buffer and an index buffer, binds them for drawing and frees them. The arrays must be set by a
 * constructor or createRect before init runs on the GL thread. After that, bind and unbind
 * surround each draw, and delete releases both buffers. When a tracker is set, it records only the
 * vertex buffer handle under the class name, which keeps init and delete matched.
 */
package com.evbetia.player.ui.component.opengl;

import android.opengl.GLES20;
import android.util.Log;

public class GLStripe2d {

    /**
     * A value of 0 means no buffer exists, and delete uses this to skip that buffer.
     */
    public int iVertexBuffer = 0;
    public int iIndexBuffer  = 0;
    
    public float[] vertices;
    public short[] indices;
    
    private AllocationTracker allocationTracker;
    
    public GLStripe2d() {
    }
    public GLStripe2d(float left, float top, float right, float bottom) {
        createRect(left, top, right, bottom);
    }
    public GLStripe2d(float[] vertices, short[] indices) {
        this.vertices = vertices;
        this.indices  = indices;
    }
    public void setAllocationTracker(AllocationTracker tracker) {
        allocationTracker = tracker;
    }
    /**
     * The corners go top-left, bottom-left, bottom-right, top-right, and the indices form two
     * triangles that share the corner 0 to corner 2 diagonal. For the rect (0,0,1,1) this gives
     * (0,0)-(0,1)-(1,1) and (1,1)-(1,0)-(0,0).
     */
    public void createRect(float left, float top, float right, float bottom) {
        this.vertices = new float[] {
                left,   top, 
                left,   bottom, 
                right,  bottom, 
                right,  top
            };
        this.indices = new short[] { 
                0, 1, 2, 
                2, 3, 0 
            };        
    }
    
    /**
     * One glGenBuffers call makes both names: the first holds vertices and the second holds
     * indices. The handles are stored before the uploads, so delete can still free them if an
     * upload throws.
     */
    public void init() throws GlException {
        int[] buffers = new int[2];
        
        GLES20.glGenBuffers(2, buffers, 0);
        iVertexBuffer = buffers[0];
        iIndexBuffer = buffers[1];
        
        GlBuffer.setFloatBuffer (iVertexBuffer,  GLES20.GL_ARRAY_BUFFER,         vertices);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
        
        // Each upload is checked on its own, so a thrown error names the failing step's GL code.
        GlBuffer.setShortBuffer(iIndexBuffer,   GLES20.GL_ELEMENT_ARRAY_BUFFER, indices );
        glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
        if (allocationTracker != null) {
            allocationTracker.addAllocation(getClass().getSimpleName(), iVertexBuffer);
        }
    }
    /**
     * Each field is zeroed after it is collected, so a second call does nothing. A GL error here
     * is only logged, which lets cleanup continue without an exception.
     */
    public void delete() {
        int[] buffers = new int[2];
        int bufcount = 0;
        if (iVertexBuffer != 0) {
            buffers[0] = iVertexBuffer;
            if (allocationTracker != null) {
                allocationTracker.removeAllocation(getClass().getSimpleName(), iVertexBuffer);
            }
            iVertexBuffer = 0;
            bufcount++;
        }
        if (iIndexBuffer != 0) {
            buffers[1] = iIndexBuffer;
            iIndexBuffer = 0;
            bufcount++;
        }
        if (bufcount > 0) {
            GLES20.glDeleteBuffers(bufcount, buffers, 0);
            int glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR) { 
                Log.w(getClass().getSimpleName(), "error deleting buffers " + GlException.getGlErrorMessage(glError));
            }
        }
    }
    /**
     * Requires init to have run. Binding both targets makes a following indexed draw read
     * positions and indices from these buffers.
     */
    public void bind() throws GlException {
        // Bind the vertex buffer, then the index buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iVertexBuffer);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iIndexBuffer);
        glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
    }
    /**
     * Binding 0 detaches both targets, so later buffer calls cannot read from or overwrite this
     * mesh's data.
     */
    public void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,         0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
    /**
     * Resets the buffer handles to 0 without deleting the GL buffers.
     */
    public void clearHandle() {
        // After this, delete does nothing, and any tracker entry for the old vertex handle is left
        // in place.
        iVertexBuffer = 0;
        iIndexBuffer = 0;
    }
    public int getVertexHandle() {
        return iVertexBuffer;
    }
    public int getIndexHandle() {
        return iIndexBuffer;
    }
}
