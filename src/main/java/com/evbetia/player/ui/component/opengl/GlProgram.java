/*
 * Builds an OpenGL ES 2.0 shader program. It compiles vertex and fragment source into shaders,
 * attaches them, binds attribute names to fixed indices, links, and checks the link status. The
 * shader and program handles stay in fields until delete. A program can be created only once per
 * object unless delete runs first. Any failure during creation deletes the parts already made and
 * rethrows.
 */
package com.evbetia.player.ui.component.opengl;

import android.opengl.GLES20;

public class GlProgram {

    /**
     * Pairs an attribute name with the location index that glBindAttribLocation gives it before
     * linking.
     */
    public static class GLAttribLocation {
        public final String name;
        public int index;
        public GLAttribLocation(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }
    public static class GLUniformLocation {
        public final String name;
        /**
         * Starts at -1, the value GL uses for a location that does not exist.
         */
        public int index = -1;
        
        public GLUniformLocation(String name) {
            this.name = name;
        }
    }
    /**
     * 0 means no object exists, and delete and linkProgram skip such handles.
     */
    int defaultVertexShader = 0;
    int defaultFragmentShader = 0;
    int program = 0;

    GLAttribLocation[] attributeVariables;
    
    public void createProgram() throws GlException {
        createProgram(null, null, null);
    }
    /**
     * A null source skips that shader, and a null array binds no attributes.
     */
    public void createProgram(String vertexShader, String fragmentShader, GLAttribLocation[] bindAttributeVariables) throws GlException {
        if (program != 0) {
            throw new GlException("progam already created");
        }
        
        // Stored before linking, because linkProgram reads this field to bind the attributes.
        this.attributeVariables = bindAttributeVariables;
        
        try {
            if (vertexShader != null) 
                defaultVertexShader   = loadShader(GLES20.GL_VERTEX_SHADER,   vertexShader);
            if (fragmentShader != null)
                defaultFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            
            linkProgram();
            
        } catch (GlException ex) {
            // delete frees whatever was made and zeroes every handle, so createProgram can be
            // called again.
            delete();
            throw ex;
        }
    }
    
    /**
     * The order matters: attribute bindings take effect only when the program links, so they must
     * come before glLinkProgram.
     */
    private void linkProgram() throws GlException {
        program = GLES20.glCreateProgram();                 // create empty OpenGL ES Program
        if (program == 0) {
            GlException.throwGlError("error creating program");
        }
        if (defaultVertexShader != 0) {
            GLES20.glAttachShader(program, defaultVertexShader);       // add the vertex shader to program
            int glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error attaching vertex shader", glError);
            }
        }
        if (defaultFragmentShader != 0) {
            GLES20.glAttachShader(program, defaultFragmentShader);     // add the fragment shader to program
            int glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR) {
                GlException.throwGlError("error attaching fragment shader", glError);
            }
        }
        if (attributeVariables != null) {
            for (GLAttribLocation attribute: attributeVariables) {
                GLES20.glBindAttribLocation(program, attribute.index, attribute.name);
                int glError = GLES20.glGetError();
                if (glError != GLES20.GL_NO_ERROR) {
                    GlException.throwGlError("error binding " + attribute.name + "->" + attribute.index, glError);
                }
            }
        }
        GLES20.glLinkProgram(program);                      // create OpenGL program executables
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error linking program", glError);
        }
        // glGetError reports only bad calls, and a failed link shows up only in GL_LINK_STATUS, so
        // both must be checked.
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            GlException.throwGlError("error linking program");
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
     * Each handle is checked and zeroed, so repeated calls do nothing. A shader still attached to
     * a program is only marked for deletion until the program itself is deleted.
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
        attributeVariables = null;
    }
    
    public int loadShader(int type, String shaderCode) throws GlException {
        return glLoadShader(type, shaderCode);
    }
    
    /**
     * Returns a non-zero shader name. If compilation fails, the shader is deleted before the
     * throw, so the caller never gets a failed shader.
     */
    public static int glLoadShader(int type, String shaderCode) throws GlException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            GlException.throwGlError("error creating shader " + getShaderTypeName(type));
        }
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        // check compilation status
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shader);
            GlException.throwGlError("error compiling shader " + getShaderTypeName(type));
        }
        return shader;
    }

    /**
     * Unknown types give "GL_SHADER(n)".
     */
    public static String getShaderTypeName(int shaderType) {
        String result;
        switch(shaderType) {
        case GLES20.GL_FRAGMENT_SHADER: result = "GL_FRAGMENT_SHADER"; break;
        case GLES20.GL_VERTEX_SHADER:   result = "GL_VERTEX_SHADER"; break;
        default: result = "GL_SHADER(" + shaderType + ")";
        }
        return result;
    }
}
