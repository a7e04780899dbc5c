package com.pridelix.StreamPusher.rtc;

import android.opengl.EGLContext;

/**
 * An EglHelper created in the share group of a given context (or a root context for null), used
 * for the off-screen and encoder surfaces that draw the view's textures.
 */
public class EglSurface extends EglHelper {
    /** The handle EglHelper hands out: it wraps the EGLContext to share. */
    public static final class EglContextConfig implements EglHelper.EglContextHandle {
        final EGLContext context;

        EglContextConfig(EGLContext context) {
            this.context = context;
        }
    }

    public EglSurface(EglContextConfig shared, int[] attrs) {
        super(shared, attrs);
    }
}
