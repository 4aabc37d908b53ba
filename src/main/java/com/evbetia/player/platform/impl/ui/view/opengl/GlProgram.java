/*
 * Builds a GLES 2.0 program object from optional vertex and fragment shader sources. createProgram
 * checks for leftover GL errors, compiles each source given through loadShader and the static
 * glLoadShader, then linkProgram attaches the shaders, binds attribute locations and links. If a
 * GlException escapes, delete frees every handle made so far and resets the fields, so the object
 * can be used again. The handles stay in public fields until delete is called.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

public class GlProgram {

    public GLAttribLocation[] attributeVariables;

    public int defaultVertexShader = 0;
    public int defaultFragmentShader = 0;

    public int program = 0;

    public void createProgram() throws GlException {
        createProgram(null, null, null);
    }

    public void createProgram(String vertexShader, String fragmentShader, GLAttribLocation[] attributes) throws GlException {
        // Any pending error is checked first; glGetError returns one queued flag at a time, so a
        // stale one would otherwise be reported as a shader or link failure here.
        final int prevError = GLES20.glGetError();
        if (prevError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("createProgram: previous error was not cleaned ", prevError);
        }

        // This check runs before the try block, so a second call throws without deleting the
        // program that already exists.
        if (program != 0) {
            throw new GlException("progam already created");
        }

        // Stored before linking because linkProgram reads the field rather than taking a
        // parameter.
        this.attributeVariables = attributes;

        try {
            if (vertexShader != null) {
                defaultVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            }
            if (fragmentShader != null) {
                defaultFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            }

            linkProgram();

        } catch (GlException e) {
            // Frees whichever shaders were already compiled and the program if it was created, and
            // zeroes the handles.
            delete();
            throw e;
        }
    }

    /**
     * Order matters: attribute locations only take effect at the next link, so they are bound
     * after attaching and before glLinkProgram. A shader handle of 0 is skipped, so a program can
     * be linked with one shader or none.
     */
    public final void linkProgram() throws GlException {
        program = GLES20.glCreateProgram();
        if (program == 0) {
            GlException.throwGlError("error creating program");
        }

        if (defaultVertexShader != 0) {
            GLES20.glAttachShader(program, defaultVertexShader);
            final int attacErr = GLES20.glGetError();
            if (attacErr != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error attaching vertex shader", attacErr);
            }
        }

        if (defaultFragmentShader != 0) {
            GLES20.glAttachShader(program, defaultFragmentShader);
            final int attacErr = GLES20.glGetError();
            if (attacErr != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error attaching fragment shader", attacErr);
            }
        }

        if (attributeVariables != null) {
            for (GLAttribLocation attrib : attributeVariables) {
                GLES20.glBindAttribLocation(program, attrib.index, attrib.name);
                final int bindErr = GLES20.glGetError();
                if (bindErr != GLES20.GL_NO_ERROR) {
                    GlException.throwGlError("error binding " + attrib.name + "->" + attrib.index, bindErr);
                }
            }
        }

        GLES20.glLinkProgram(program);
        final int linkerError = GLES20.glGetError();
        if (linkerError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error linking program", linkerError);
        }

        // glLinkProgram can raise no GL error and still fail, for example on mismatched shader
        // varyings, so the link status is queried separately.
        final int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == GLES20.GL_FALSE) {
            GlException.throwGlError("linking has failed");
        }
    }

    public int getVertexShader() {
        return defaultVertexShader;
    }

    public int getFragmentShader() {
        return defaultFragmentShader;
    }

    public int getProgram() {
        return program;
    }

    public GLAttribLocation[] getAttributeVariables() {
        return attributeVariables;
    }

    /**
     * Each handle is released only if nonzero and then set to 0, so a repeated call does nothing.
     * Shaders deleted while still attached are only flagged by GL and are freed together with the
     * program.
     */
    public void delete() {
        if (defaultVertexShader != 0) {
            GLES20.glDeleteShader(defaultVertexShader);
            defaultVertexShader = 0;
        }
        if (defaultFragmentShader != 0) {
            GLES20.glDeleteShader(defaultFragmentShader);
            defaultFragmentShader = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        this.attributeVariables = null;
    }

    /**
     * Instance hook that delegates to the static loader; createProgram calls it for each shader
     * source it is given.
     */
    public int loadShader(int shaderType, String source) throws GlException {
        return glLoadShader(shaderType, source);
    }

    /**
     * Creates, sources and compiles one shader and returns its handle. Failures after the shader
     * exists delete it before rethrowing, so a failed compile leaves no handle behind.
     */
    public static int glLoadShader(int shaderType, String source) throws GlException {
        int shader = GLES20.glCreateShader(shaderType);

        final int createErr = GLES20.glGetError();
        if (createErr != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error creating " + getShaderTypeName(shaderType), createErr);
        }
        if (shader == 0) {
            GlException.throwGlError("no shader created " + getShaderTypeName(shaderType));
        }

        try {
            GLES20.glShaderSource(shader, source);

            final int setSourceErr = GLES20.glGetError();
            if (setSourceErr != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error setting source " + getShaderTypeName(shaderType), setSourceErr);
            }

            GLES20.glCompileShader(shader);

            final int compileErr = GLES20.glGetError();
            if (compileErr != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error compiling " + getShaderTypeName(shaderType), compileErr);
            }

            final int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

            final int getStatusErr = GLES20.glGetError();
            if (getStatusErr != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error getting compile status " + getShaderTypeName(shaderType), getStatusErr);
            }

            // A compile error in the source shows up only here, not through glGetError.
            if (compiled[0] == GLES20.GL_FALSE) {
                GlException.throwGlError("compilation has failed " + getShaderTypeName(shaderType));
            }

            return shader;
        } catch (GlException e) {
            GLES20.glDeleteShader(shader);
            throw e;
        }
    }

    /**
     * Used only to build error messages; an unknown type such as 5 gives "GL_SHADER(5)".
     */
    public static String getShaderTypeName(int shaderType) {
        switch (shaderType) {
            case GLES20.GL_VERTEX_SHADER:
                return "GL_VERTEX_SHADER";
            case GLES20.GL_FRAGMENT_SHADER:
                return "GL_FRAGMENT_SHADER";
        }
        return "GL_SHADER(" + shaderType + ")";
    }

    /**
     * Container class to keep required information about GL variable
     */
    public static class GLAttribLocation {
        public final String name;
        /**
         * Location bound to name in linkProgram; it is set before linking, not read back after it.
         */
        public int index;

        public GLAttribLocation(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

    /**
     * Container class to keep required information about GL variable
     */
    public static class GLUniformLocation {
        public final String name;
        /**
         * Starts at -1, the value glGetUniformLocation returns for a name it cannot find.
         */
        public int index = -1;

        public GLUniformLocation(String name) {
            this.name = name;
        }
    }
}
