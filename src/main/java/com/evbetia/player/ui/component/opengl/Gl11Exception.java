/*
 * Static helpers for OpenGL ES 1.1 errors. They throw android.opengl.GLException with a code and
 * message, and turn an error code into readable text. The class is not itself an exception type.
 */
package com.evbetia.player.ui.component.opengl;

import android.opengl.GLES11;
import android.opengl.GLException;

public class Gl11Exception {
    public static void throwGlError(String message) throws GLException {
        throwGlError(message, true);
    }
    /**
     * glGetError returns the pending error and clears it. The method throws even when that value
     * is GL_NO_ERROR.
     */
    public static void throwGlError(String message, boolean checkGlError) throws GLException {
        int error = GLES11.glGetError();
        throw new GLException(error, message);
    }
    /**
     * Uses a code the caller already read, without querying GL again.
     */
    public static void throwGlError(String message, int glError) throws GLException {
        throw new GLException(glError, message);
    }
    /**
     * A code not listed here is shown as a number, e.g. 12345 becomes "GL_ERROR(12345)".
     */
    public static String getGlErrorMessage(int error) {
        String detailMessage;
        switch (error) {
        case GLES11.GL_NO_ERROR:          detailMessage = "GL_NO_ERROR (no specific error)";                                     break;
        case GLES11.GL_INVALID_ENUM:      detailMessage = "GL_INVALID_ENUM (an unacceptable value is specified for an enumerated argument)";  break;
        case GLES11.GL_INVALID_VALUE:     detailMessage = "GL_INVALID_VALUE (a numeric argument is out of range)";               break;
        case GLES11.GL_INVALID_OPERATION: detailMessage = "GL_INVALID_OPERATION (the specified operation is not allowed in the current state)";  break;
        case GLES11.GL_OUT_OF_MEMORY:     detailMessage = "GL_OUT_OF_MEMORY (there is not enough memory left to execute the command)";     break;
        default: detailMessage = "GL_ERROR(" + error + ")";
        }
        return detailMessage;
    }
}
