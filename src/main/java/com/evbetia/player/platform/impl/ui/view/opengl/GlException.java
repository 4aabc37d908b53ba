/*
 * Checked exception for GL ES 2.0 failures that carries the GL error code in code, which is -1
 * when no code was given. The static throwGlError variants build a message of the form "operation:
 * readable text". The variants without a code read the pending error with GLES20.glGetError and
 * always throw, even when the result is GL_NO_ERROR.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

public class GlException extends Exception
{
	public static final long serialVersionUID = 1L;
	
	public int code = -1;
	
	public GlException(String message)
	{
		super(message);
	}

	public GlException(String message, Throwable exception)
	{
		super(message, exception);
	}

	public GlException(Throwable exception)
	{
		super(exception);
	}

	public GlException(String prefix, String message, int code)
	{
		// With GLES20.GL_INVALID_VALUE and prefix "error binding buffers" the message reads "error
		// binding buffers: GL_INVALID_VALUE (a numeric argument is out of range)".
		super(prefix + ": " + message);
		this.code = code;
	}
	
	public static void throwGlError(String opName) throws GlException {
		throwGlError(opName, true);
	}
	
	public static void throwGlError(String opName, boolean notNoError) throws GlException {
		// Reading the error also clears that flag in GL, so callers should not query it again
		// before calling this.
		int error = GLES20.glGetError();
		throw new GlException(opName, getGlErrorMessage(error), error);
	}
	
	public static void throwGlError(String opName, int error) throws GlException {
		throw new GlException(opName, getGlErrorMessage(error), error);
	}
	
	/**
	 * Covers the framebuffer-completeness error that GL ES 2.0 adds; any unlisted code falls back
	 * to its raw number.
	 */
	public static String getGlErrorMessage(int errorCode) {
		String message;
		switch (errorCode)
		{
			case GLES20.GL_NO_ERROR: message = "GL_NO_ERROR (no specific error)"; break;
			case GLES20.GL_INVALID_ENUM: message = "GL_INVALID_ENUM (an unacceptable value is specified for an enumerated argument)"; break;
			case GLES20.GL_INVALID_VALUE: message = "GL_INVALID_VALUE (a numeric argument is out of range)"; break;
			case GLES20.GL_INVALID_OPERATION: message = "GL_INVALID_OPERATION (the specified operation has failed or is not allowed in the current state)"; break;
			case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION: message = "GL_INVALID_FRAMEBUFFER_OPERATION (the command is trying to render to or read from the framebuffer while the currently bound framebuffer is not complete)"; break;
			case GLES20.GL_OUT_OF_MEMORY: message = "GL_OUT_OF_MEMORY (there is not enough memory left to execute the command)"; break;
			default: message = "GL_ERROR(" + errorCode + ")"; break;
		}
		return message;
	}
}
