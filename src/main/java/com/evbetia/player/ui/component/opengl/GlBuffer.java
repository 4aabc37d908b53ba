/*
 * Copies Java float or short arrays into OpenGL ES 2.0 buffer objects. Each array is copied into a
 * direct, native-order NIO buffer, uploaded with glBufferData as GL_STATIC_DRAW, and then the
 * target is unbound. The static methods take the handle and target as arguments; the instance
 * methods pass the ones stored by the constructor.
 */
package com.evbetia.player.ui.component.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlBuffer {

    /**
     * The handle is a buffer name from glGenBuffers, and the type is the bind target, such as
     * GL_ARRAY_BUFFER or GL_ELEMENT_ARRAY_BUFFER.
     */
    int bufferHandle;
    int type;
    
    public GlBuffer(int handle, int type) {
        this.bufferHandle = handle;
        this.type     = type;
    }
    public void setFloatBuffer(float[] values) throws GlException {
        setFloatBuffer(this.bufferHandle, this.type, values);
    }
    public void setShortBuffer(short[] values) throws GlException {
        setShortBuffer(this.bufferHandle, this.type, values);
    }
    public void setBufferData(Buffer buffer, int sizeBytes) throws GlException {
        setBufferData(bufferHandle, type, buffer, sizeBytes);
    }
    // auto-translate into bytebuffer native order
    public static void setFloatBuffer(int handle, int type, float[] values) throws GlException {
        FloatBuffer buffer = createFloatBuffer(values);
        // A float takes 4 bytes, so 8 floats (four x,y corners) give 32 bytes.
        setBufferData(handle, type, buffer, values.length * 4);
    }
    // auto-translate into bytebuffer native order
    public static void setShortBuffer(int handle, int type, short[] values) throws GlException {
        ShortBuffer buffer = createShortBuffer(values);
        // A short takes 2 bytes, so 6 indices give 12 bytes.
        setBufferData(handle, type, buffer, values.length * 2);
    }
    /**
     * glBufferData replaces any earlier contents of the buffer. If it reports an error, the throw
     * happens before the unbind, so the target stays bound.
     */
    public static void setBufferData(int handle, int type, Buffer buffer, int sizeBytes) throws GlException {
        GLES20.glBindBuffer(type, handle);
        GLES20.glBufferData(type, sizeBytes, buffer, GLES20.GL_STATIC_DRAW);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error creating vertex buffer", glError);
        }
        GLES20.glBindBuffer(type, 0);
    }
    public static FloatBuffer createFloatBuffer(float[] values) {
        // GL reads this memory directly and in the platform's byte order, so the buffer must be
        // direct and use native order.
        ByteBuffer vbb = ByteBuffer.allocateDirect(values.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer result = vbb.asFloatBuffer();
        // put leaves the position at the end; the position(0) that follows rewinds it so GL reads
        // from the first element.
        result.put(values);
        ((Buffer) result).position(0);
        return result;
    }
    public static ShortBuffer createShortBuffer(short[] values) {
        ByteBuffer ibb = ByteBuffer.allocateDirect(values.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer result = ibb.asShortBuffer();
        result.put(values);
        ((Buffer) result).position(0);
        return result;
    }
}
