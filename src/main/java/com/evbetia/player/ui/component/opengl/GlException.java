/*
 * Checked exception for OpenGL ES 2.0 failures that can carry the GL error code. Its static
 * helpers build the message as the caller's text, then ": ", then a description of the code. The
 * code stays -1 when the exception was not built from a GL error.
 */
package com.evbetia.player.ui.component.opengl;

import android.opengl.GLES20;

public class GlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless the three-argument constructor sets it.
     */
    int code = -1;
    
    public GlException(String message) {
        super(message);
    }
    /**
     * For example, ("error binding buffers", text for GL_INVALID_VALUE, code) gives the message
     * "error binding buffers: GL_INVALID_VALUE (a numeric argument is out of range)".
     */
    public GlException(String message, String detailMessage, int code) {
        super(message + ": " + detailMessage);
        this.code = code;
    }
    public GlException(String message, Throwable throwable) {
        super(message, throwable);
    }
    public GlException(Throwable throwable) {
        super(throwable);
    }
    public static void throwGlError(String message) throws GlException {
        throwGlError(message, true);
    }
    /**
     * Reads and clears the pending error, and throws even if it is GL_NO_ERROR. This happens after
     * failed compile or link checks, which set a status flag rather than an error, so such
     * messages end with the GL_NO_ERROR text.
     */
    public static void throwGlError(String message, boolean checkGlError) throws GlException {
        int error = GLES20.glGetError();
        throw new GlException(message, getGlErrorMessage(error), error);
    }
    /**
     * Uses a code the caller has already read, since a second glGetError would return GL_NO_ERROR.
     */
    public static void throwGlError(String message, int glError) throws GlException {
        throw new GlException(message, getGlErrorMessage(glError), glError);
    }
    /**
     * Unknown codes fall through to the numeric form "GL_ERROR(n)".
     */
    public static String getGlErrorMessage(int error) {
        String detailMessage;
        switch (error) {
        case GLES20.GL_NO_ERROR:                    detailMessage = "GL_NO_ERROR (no specific error)"; break;
        case GLES20.GL_INVALID_ENUM:                detailMessage = "GL_INVALID_ENUM (an unacceptable value is specified for an enumerated argument)"; break;
        case GLES20.GL_INVALID_VALUE:               detailMessage = "GL_INVALID_VALUE (a numeric argument is out of range)"; break;
        case GLES20.GL_INVALID_OPERATION:           detailMessage = "GL_INVALID_OPERATION (the specified operation is not allowed in the current state)"; break;
        case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION: detailMessage = "GL_INVALID_FRAMEBUFFER_OPERATION (the command is trying to render to or read from the framebuffer while the currently bound framebuffer is not complete)"; break;
        case GLES20.GL_OUT_OF_MEMORY:               detailMessage = "GL_OUT_OF_MEMORY (there is not enough memory left to execute the command)";break;
        default: detailMessage = "GL_ERROR(" + error + ")";
        }
        return detailMessage;
    }
}
