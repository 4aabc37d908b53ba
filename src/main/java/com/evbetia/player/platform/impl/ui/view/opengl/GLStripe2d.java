/*
 * Holds a 2D indexed triangle mesh as x,y float pairs and short indices, and uploads it into a GL
 * ES 2.0 vertex and index buffer. The expected order is: supply arrays (constructor or
 * createRect), call init on the thread with the current GL context, bind and unbind around draws,
 * then delete. Only the vertex buffer handle is reported to the optional AllocationTracker, keyed
 * by the runtime class's simple name. clearHandle zeroes both handles without any GL call, so a
 * later delete issues nothing.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;
import android.util.Log;

public class GLStripe2d {

    public int iVertexBuffer = 0;

    public int iIndexBuffer = 0;

    public float[] vertices;

    public short[] indices;

    public AllocationTracker allocationTracker;

    /**
     * Leaves both arrays null; they must be set before init, which reads their lengths.
     */
    public GLStripe2d() {
    }

    public GLStripe2d(float left, float top, float right, float bottom) {
        createRect(left, top, right, bottom);
    }

    public GLStripe2d(float[] vertices, short[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }	

    public void setAllocationTracker(AllocationTracker allocationTracker) {
        this.allocationTracker = allocationTracker;
    }


    public void createRect(float left, float top, float right, float bottom) {
        // Corners go counter-clockwise in list order, e.g. createRect(0,0,1,1) gives
        // (0,0),(0,1),(1,1),(1,0).
        this.vertices = new float[] {
                left, top,
                left, bottom,
                right, bottom,
                right, top
        };


        // Two triangles, 0-1-2 and 2-3-0, share the diagonal 0-2 and together cover the quad.
        this.indices = new short[] {
                0, 1, 2,
                2, 3, 0
        };
    }

    public void init() throws GlException {
        int[] buffers = new int[2];
        // Both handles come from one call; the vertex buffer must exist before the tracker records
        // it below.
        GLES20.glGenBuffers(2, buffers, 0);
        iVertexBuffer = buffers[0];
        iIndexBuffer = buffers[1];

        // setFloatBuffer binds, uploads and unbinds the target itself, throwing GlException if the
        // upload reports an error.
        GlBuffer.setFloatBuffer(iVertexBuffer, GLES20.GL_ARRAY_BUFFER, vertices);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", error);
        }

        GlBuffer.setShortBuffer(iIndexBuffer, GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", error);
        }

        if (allocationTracker != null)
        {
            allocationTracker.addAllocation(getClass().getSimpleName(), iVertexBuffer);
        }
    }

    /**
     * Handles are zeroed before the GL call, so a second delete is a no-op; GL errors here are
     * only logged, never thrown.
     */
    public void delete() {
        int[] deletableBuffers = new int[2];
        int bufferCount = 0;

        if (iVertexBuffer != 0) {
            deletableBuffers[0] = iVertexBuffer;

            if (allocationTracker != null)
            {
                allocationTracker.removeAllocation(getClass().getSimpleName(), iVertexBuffer);
            }

            iVertexBuffer = 0;
            bufferCount++;
        }
        if (iIndexBuffer != 0) {
            deletableBuffers[1] = iIndexBuffer;
            iIndexBuffer = 0;
            bufferCount++;
        }
        if (bufferCount > 0) {
            GLES20.glDeleteBuffers(bufferCount, deletableBuffers, 0);
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR)
            {
                Log.w(getClass().getSimpleName(), "error deleting buffers " + GlException.getGlErrorMessage(error));
            }
        }
    }

    public void bind() throws GlException {
        // Requires a prior init; with zero handles this binds nothing and unbinds whatever was
        // bound to each target.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iVertexBuffer);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", error);
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iIndexBuffer);
        error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", error);
        }
    }

    public void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void clearHandle() {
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
