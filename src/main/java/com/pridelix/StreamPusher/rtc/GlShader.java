/*
 * Compiles a vertex and a fragment shader, links them into one program and deletes both shader
 * objects once linking succeeds. Every call needs a GL context current on the calling thread.
 * Afterwards useProgram binds the program, getUniformLocation and setVertexAttribArray resolve
 * names and throw when a name is absent, and release deletes the program and sets it to -1, after
 * which those three methods throw.
 */
package com.pridelix.StreamPusher.rtc;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/** A GLES20 program built from a vertex and a fragment shader source. */
public class GlShader {
    /**
     * Holds -1 once release() has run.
     */
    private int program;

    public GlShader(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Starts as GL_FALSE so a query that writes nothing reads as a failed link.
        int[] linkStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            // The log belongs to the program object, so it is read before the program is deleted.
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        // The program keeps the compiled code; the shader objects are no longer needed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            // The message carries the shader type constant, the driver log and the full source.
            throw new RuntimeException("Could not compile shader " + type + ": " + log + "\n" + source);
        }
        return shader;
    }

    public void useProgram() {
        if (program == -1) {
            throw new RuntimeException("The program has been released");
        }
        GLES20.glUseProgram(program);
    }

    public int getUniformLocation(String label) {
        if (program == -1) {
            throw new RuntimeException("The program has been released");
        }
        int location = GLES20.glGetUniformLocation(program, label);
        // GL returns -1 for a name that is absent or was optimised away as unused, so an unused
        // uniform also throws here.
        if (location < 0) {
            throw new RuntimeException("Could not locate uniform '" + label + "' in program");
        }
        return location;
    }

    /** Feeds the attribute from a buffer of dimension-sized float tuples. */
    public void setVertexAttribArray(String label, int dimension, FloatBuffer buffer) {
        if (program == -1) {
            throw new RuntimeException("The program has been released");
        }
        int location = GLES20.glGetAttribLocation(program, label);
        if (location < 0) {
            throw new RuntimeException("Could not locate attribute '" + label + "' in program");
        }
        GLES20.glEnableVertexAttribArray(location);
        // Stride 0 means tightly packed tuples; GL reads from the buffer's current position, and
        // the buffer has to stay alive until the draw call.
        GLES20.glVertexAttribPointer(location, dimension, GLES20.GL_FLOAT, false, 0, buffer);
    }

    public void release() {
        // A second call is a no-op.
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }
}
