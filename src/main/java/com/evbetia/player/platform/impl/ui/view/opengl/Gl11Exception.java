/*
 * Helpers for GL ES 1.x errors that throw the platform's unchecked GLException, plus a mapping
 * from error codes to readable text. The one- and two-argument throwGlError read the pending error
 * with GLES10.glGetError. Every throwGlError variant throws regardless of the code, even
 * GL_NO_ERROR. The exception's message is the operation name only.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES10;
import android.opengl.GLException;

public class Gl11Exception {
	public static void throwGlError(String opName) throws GLException {
		throwGlError(opName, true);
	}
	
	public static void throwGlError(String opName, boolean notNoError) throws GLException {
		// glGetError returns and clears one pending error flag, so later checks will not see this
		// error again.
		int error = GLES10.glGetError();
		throw new GLException(error, opName);
	}
	
	public static void throwGlError(String opName, int error) throws GLException {
		throw new GLException(error, opName);
	}
	
	/**
	 * Not used by the throw methods here; callers use it to log readable text.
	 */
	public static String getGlErrorMessage(int errorCode) {
		String message;
		switch (errorCode)
		{
			case GLES10.GL_NO_ERROR: message = "GL_NO_ERROR (no specific error)"; break;
			case GLES10.GL_INVALID_ENUM: message = "GL_INVALID_ENUM (an unacceptable value is specified for an enumerated argument)"; break;
			case GLES10.GL_INVALID_VALUE: message = "GL_INVALID_VALUE (a numeric argument is out of range)"; break;
			case GLES10.GL_INVALID_OPERATION: message = "GL_INVALID_OPERATION (the specified operation is not allowed in the current state)"; break;
			case GLES10.GL_OUT_OF_MEMORY: message = "GL_OUT_OF_MEMORY (there is not enough memory left to execute the command)"; break;
			// Unlisted codes fall back to the raw number, e.g. code 7 gives "GL_ERROR(7)".
			default: message = "GL_ERROR(" + errorCode + ")"; break;
		}
		return message;
	}
}
