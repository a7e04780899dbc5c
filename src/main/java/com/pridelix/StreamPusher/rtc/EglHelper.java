/*
 * Wraps one OpenGL ES 2 rendering context and the single surface it draws into. The constructor
 * initialises the default display, takes the first config matching the given attribute list and
 * creates the context, optionally in the share group of the context wrapped by a handle from
 * getContextHandle. A surface must then be attached with createPbufferSurface,
 * createDummyPbufferSurface or setSurface before makeCurrent or swapBuffers succeed;
 * releaseSurface clears it so another can be attached. Context creation, binding, unbinding,
 * destruction and buffer swaps all hold one static lock shared by every instance.
 */
package com.pridelix.StreamPusher.rtc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.view.Surface;

/**
 * One EGL14 context (ES 2) on the default display, optionally in the share group of another,
 * with at most one surface (window or pbuffer) at a time.
 */
public class EglHelper {
    /** Opaque handle of a context, used to create others in its share group. */
    public interface EglContextHandle {
    }

    /**
     * Default attribute list: 8-bit red, green and blue and ES 2 renderability, with no alpha or
     * surface-type request; create() and the view's render context use it.
     */
    public static final int[] CONFIG = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
    };
    /**
     * Adds EGL_PBUFFER_BIT so the chosen config can back a pbuffer; SurfaceTextureHelper uses it
     * for its 1x1 pbuffer.
     */
    public static final int[] CONFIG_PIXEL_BUFFER = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };
    /**
     * Adds EGL_RECORDABLE_ANDROID so the chosen config can render into a video encoder's input
     * Surface.
     */
    public static final int[] CONFIG_RECORDABLE = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
    };

    // EGL calls that switch the current context are serialised process-wide.
    private static final Object lock = new Object();

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    /**
     * EGL_NO_SURFACE means no surface is attached; checkNoSurface, hasSurface, makeCurrent,
     * swapBuffers and releaseSurface all test against it.
     */
    private android.opengl.EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public static EglHelper create() {
        return new EglHelper(null, CONFIG);
    }

    public static EglHelper create(EglContextHandle shared, int[] attrs) {
        return new EglHelper(shared, attrs);
    }

    protected EglHelper(EglContextHandle shared, int[] attrs) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] version = new int[2];
        // Major and minor versions land in version[0] and version[1]; nothing reads them
        // afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one config is asked for; a false return, a zero count or a null entry all mean
        // nothing matched attrs.
        if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0
                || configs[0] == null) {
            throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        config = configs[0];
        // A non-null handle must be an EglSurface.EglContextConfig, as getContextHandle returns,
        // or this cast throws ClassCastException.
        EGLContext sharedContext = shared == null
                ? EGL14.EGL_NO_CONTEXT : ((EglSurface.EglContextConfig) shared).context;
        // Requests an ES 2 context, matching the EGL_OPENGL_ES2_BIT in every config list above.
        int[] contextAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        synchronized (lock) {
            context = EGL14.eglCreateContext(display, config, sharedContext, contextAttrs, 0);
        }
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Each call returns a new wrapper around the context as it is now; a handle taken before
     * release() still holds the destroyed context.
     */
    public EglContextHandle getContextHandle() {
        return new EglSurface.EglContextConfig(context);
    }

    public void createDummyPbufferSurface() {
        createPbufferSurface(1, 1);
    }

    /**
     * Throws if a surface is already attached, so releaseSurface must come first when replacing
     * one.
     */
    public void createPbufferSurface(int width, int height) {
        checkNoSurface();
        int[] attrs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, config, attrs, 0);
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /** Creates a window surface on the given Surface. */
    public void setSurface(Surface window) {
        // Only the EGL surface is owned here; releaseSurface destroys it, not the Android Surface
        // behind it.
        checkNoSurface();
        int[] attrs = {EGL14.EGL_NONE};
        surface = EGL14.eglCreateWindowSurface(display, config, window, attrs, 0);
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    private void checkNoSurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
    }

    public boolean hasSurface() {
        return surface != EGL14.EGL_NO_SURFACE;
    }

    public int surfaceWidth() {
        int[] value = new int[1];
        // Queries the attached surface; value starts at 0, so 0 is returned when the query writes
        // nothing.
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, value, 0);
        return value[0];
    }

    public int surfaceHeight() {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, value, 0);
        return value[0];
    }

    public void releaseSurface() {
        // A second call finds EGL_NO_SURFACE and does nothing; the context is not unbound here.
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Binds this context on the calling thread with the attached surface as both draw and read
     * target.
     */
    public void makeCurrent() {
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        synchronized (lock) {
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    /** Leaves the calling thread with no current context. */
    public void detachCurrent() {
        synchronized (lock) {
            if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                throw new RuntimeException("eglDetachCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    public void swapBuffers() {
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't swap buffers");
        }
        synchronized (lock) {
            EGL14.eglSwapBuffers(display, surface);
        }
    }

    /**
     * A second call returns at once because context is already EGL_NO_CONTEXT. Steps run in order:
     * the surface is destroyed, the calling thread unbound, then the context destroyed and the
     * thread's EGL state released; if detachCurrent throws, the context is left alive.
     */
    public void release() {
        if (context == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        releaseSurface();
        detachCurrent();
        synchronized (lock) {
            EGL14.eglDestroyContext(display, context);
        }
        EGL14.eglReleaseThread();
        context = EGL14.EGL_NO_CONTEXT;
    }
}
