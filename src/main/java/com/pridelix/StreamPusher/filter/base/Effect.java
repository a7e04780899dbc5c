/*
 * Base class for one GL pass, with this lifecycle: init compiles the program, onOutputSizeChanged
 * builds the framebuffer, onDrawFrame draws and destroy frees it all. The uniform setters may be
 * called from any thread: each queues a task in pendingTasks under that list's lock, and
 * onDrawFrame drains the queue on the drawing thread once its program is in use. Subclasses add
 * their own locations in onInit and bind their extra textures in onDrawArraysPre, then undo them
 * in onDrawArraysAfter.
 */
package com.pridelix.StreamPusher.filter.base;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.utils.ALog;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One GL pass: a program with the attributes {@code position} and {@code inputTextureCoordinate}
 * and the sampler {@code inputImageTexture}, drawn as a 4-vertex strip into the effect's own
 * framebuffer (created by onOutputSizeChanged). All GL work runs on the thread that draws; the
 * uniform setters may be called from any thread and take effect at the next draw.
 */
public class Effect {
    private static final String TAG = "Effect";

    /**
     * Pass-through shaders for the project's own effects.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    protected static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Either shader may be null; compileShader then returns 0, and the effect stays uninitialised.
     */
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Shared between setter threads and the drawing thread; it is only touched inside synchronized
     * blocks on itself.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    private int program = 0;
    private int positionLocation = -1;
    private int textureCoordinateLocation = -1;
    private int inputTextureLocation = -1;
    /**
     * Set by onInit when linking succeeds and cleared by destroy; while false, onDrawFrame returns
     * its input untouched.
     */
    private boolean initialized = false;

    /**
     * Both are 0 until a positive output size arrives, and they are created and deleted together.
     */
    private int frameBuffer = 0;
    private int frameTexture = 0;
    protected int outputWidth = 0;
    protected int outputHeight = 0;
    protected int displayWidth = 0;
    protected int displayHeight = 0;

    public Effect(String vs, String fs) {
        vertexShader = vs;
        fragmentShader = fs;
    }

    /**
     * Final, so onInit always runs before the onInitialized hook.
     */
    public final void init() {
        onInit();
        onInitialized();
    }

    /**
     * Compiles and links the program and looks up its locations. A second call (FilterPipeline
     * re-inits on every size change) replaces the earlier program.
     */
    protected void onInit() {
        // The old program is deleted first so that a re-init does not leak it.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = createProgram(vertexShader, fragmentShader);
        initialized = program != 0;
        if (!initialized) {
            return;
        }
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    public void onInitialized() {
    }

    public final void destroy() {
        initialized = false;
        onDestroy();
    }

    protected void onDestroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        deleteFrameBuffer();
        // Values set before destroy are dropped, so they must be set again after the next init.
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getProgram() {
        return program;
    }

    /**
     * (Re)creates the framebuffer drawn into, {@code width x height} RGBA.
     */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        deleteFrameBuffer();
        // With zero or negative sizes no framebuffer exists, and onDrawFrame draws onto whatever
        // surface is bound, at display size.
        if (width <= 0 || height <= 0) {
            return;
        }
        frameTexture = StreamConfig.generateTexture(GLES20.GL_TEXTURE_2D);
        // Null data allocates storage without uploading pixels; 320x240 RGBA takes 307200 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTexture, 0);
        // Unbinding keeps later GL calls from writing into this texture or framebuffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * Draws {@code tex} into the effect's framebuffer and returns its texture. Without a
     * framebuffer (no output size) it draws onto the bound surface at display size and returns
     * {@code tex}; so it does when not initialised, without drawing.
     */
    public int onDrawFrame(int tex, FloatBuffer cube, FloatBuffer coords) {
        if (!initialized) {
            return tex;
        }
        if (frameBuffer != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
        } else {
            GLES20.glViewport(0, 0, displayWidth, displayHeight);
        }
        GLES20.glUseProgram(program);
        // Runs after glUseProgram because glUniform calls apply to the program in use.
        runPendingTasks();

        // Rewound because the pointer reads from the current position; each buffer holds four
        // vertices of two floats.
        cube.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(positionLocation);
        coords.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);

        // The input always goes on unit 0, which bindTexture leaves active again after binding
        // other units.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glUniform1i(inputTextureLocation, 0);

        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onDrawArraysAfter();

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Without a framebuffer the pass drew onto the surface, so the input texture is passed on.
        if (frameBuffer == 0) {
            return tex;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTexture;
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysAfter() {
    }

    /**
     * Binds a 2D texture (0 unbinds) on texture unit {@code unit}, then selects unit 0 again.
     */
    protected static void bindTexture(int unit, int texture) {
        // Unit 0 is selected again afterwards so that later plain binds still land on the input's
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Strength of the effect, 0..10; the base has none.
     */
    public void setLevel(int level) {
    }

    protected void setInteger(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The array is read when the task runs, so changes made to it before the next draw are what GL
     * receives.
     */
    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatArray(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1fv(location, arrayValue.length, arrayValue, 0);
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
            }
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
            }
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }

    /**
     * FIFO order, so when one location is set twice before a draw, the later value wins.
     */
    private void runOnDraw(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(task);
        }
    }

    /**
     * Takes one task at a time under the lock and runs it outside the lock, so setters are never
     * blocked behind GL work; tasks queued during the drain also run this frame.
     */
    private void runPendingTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private void deleteFrameBuffer() {
        if (frameTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{frameTexture}, 0);
            frameTexture = 0;
        }
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
    }

    /**
     * Returns 0 on any failure, with all objects it created deleted.
     */
    private static int createProgram(String vs, String fs) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vs);
        if (vertex == 0) {
            return 0;
        }
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);
        if (fragment == 0) {
            GLES20.glDeleteShader(vertex);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting after the link only marks the shaders; they are freed together with the
        // program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] != GLES20.GL_TRUE) {
            ALog.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        // A null source yields 0 without any GL call.
        if (source == null) {
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            ALog.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
