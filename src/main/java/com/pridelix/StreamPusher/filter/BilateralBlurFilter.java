/*
 * Effect that feeds two uniforms to its shader: a distance normalization factor, fixed at 2.6 and
 * set once after the program links, and a per-axis step offset that resizing and setLevel each
 * overwrite.
 */
package com.pridelix.StreamPusher.filter;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.filter.base.Effect;

public final class BilateralBlurFilter extends Effect {
    private float distanceFactor;
    private int distanceFactorLocation;
    private int singleStepOffsetLocation;

    public BilateralBlurFilter(String vs, String fs) {
        this(2.6f, vs, fs);
    }

    private BilateralBlurFilter(float distanceFactor, String vs, String fs) {
        super(vs, fs);
        this.distanceFactor = distanceFactor;
    }

    public final void onInit() {
        super.onInit();
        this.distanceFactorLocation = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
        this.singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        setFloat(this.distanceFactorLocation, this.distanceFactor);
    }

    protected final void onDestroy() {
        super.onDestroy();
    }

    public final void setLevel(int level) {
        // Offset grows by 0.0004 per level: level 5 gives 0.002 on both axes, and levels 10 and
        // above use 0.004.
        if (level < 10) {
            setFloatVec2(this.singleStepOffsetLocation, new float[]{0.0004f * level, 0.0004f * level});
        } else {
            setFloatVec2(this.singleStepOffsetLocation, new float[]{0.004f, 0.004f});
        }
    }

    public final void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Example: a 720x1280 output gives about 0.00278 by 0.00156, two texels per step; this
        // replaces any earlier setLevel value.
        setFloatVec2(this.singleStepOffsetLocation, new float[]{2.0f / width, 2.0f / height});
    }
}
