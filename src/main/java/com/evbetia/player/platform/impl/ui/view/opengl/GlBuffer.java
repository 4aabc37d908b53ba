/*
 * Static helpers that copy Java float or short arrays into direct, native-order NIO buffers and
 * upload them into a GL ES 2.0 buffer object as GL_STATIC_DRAW. They throw GlException when GL
 * reports an error. An instance only pairs a handle with a target type, and the static methods do
 * not use instances.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlBuffer {
	
	public int bufferHandle;
	
	public int type;
	
	
	public GlBuffer(int handle, int type)
	{
		this.bufferHandle = handle;
		this.type = type;
	}

	public static void setFloatBuffer(int handle, int type, float[] data) throws GlException	{
		// The size is in bytes: 4 per float, so the 8 floats of a quad give 32 bytes.
		setBufferData(handle, type, createFloatBuffer(data), data.length * 4);
	}
	
	public static void setShortBuffer(int handle, int type, short[] data) throws GlException {
		setBufferData(handle, type, createShortBuffer(data), data.length * 2);
	}

	public static void setBufferData(int handle, int type, Buffer data, int dataSize) throws GlException {
    	// Binding replaces whatever was bound to this target; afterwards the target is reset to 0,
    	// not to the previous buffer.
    	GLES20.glBindBuffer(type, handle);
    	
    	GLES20.glBufferData(type, dataSize, data, GLES20.GL_STATIC_DRAW);
        int error = GLES20.glGetError();    	
        if (error != GLES20.GL_NO_ERROR) {
            // Throwing here skips the unbind below, so the buffer is left bound when the upload
            // fails.
            GlException.throwGlError("error creating vertex buffer", error);
        }
        
        GLES20.glBindBuffer(type, 0);
	}
	
	public static FloatBuffer createFloatBuffer(float[] data)
	{
        // GL reads from native memory, so the buffer must be direct and use the platform byte
        // order for the driver to read the values correctly.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer(); 
        buffer.put(data); 
        // put leaves the position at the end; rewinding to 0 makes GL read from the first element.
        buffer.position(0);
        return buffer;		
	}
	
	public static ShortBuffer createShortBuffer(short[] data)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		ShortBuffer buffer = byteBuffer.asShortBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;		
	}
}
