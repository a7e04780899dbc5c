/*
 * Shader filter with a mixturePercent uniform that defaults to 1.0; its location is looked up in
 * onInit, and the value is written in onInitialized using that location.
 */
package com.pridelix.StreamPusher.filter;

import android.opengl.GLES20;

public class MixFilter extends ShaderFilterBase {
    private float mixturePercent;
    private int mixturePercentLocation;
    public MixFilter(String fs) {
        this(fs, 1.0f);
    }

    public MixFilter(String fs, float f) {
        super(fs);
        this.mixturePercent = f;
    }

    public void onInit() {
        super.onInit();
        this.mixturePercentLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    public void onInitialized() {
        super.onInitialized();
        setFloat(this.mixturePercentLocation, this.mixturePercent);
    }
}
