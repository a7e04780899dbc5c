/*
 * Effect that pairs a built-in pass-through vertex shader with the caller's fragment shader and
 * feeds it a fixed params vector, a per-texel step offset from the output size, and a single param
 * derived from a level.
 */
package com.pridelix.StreamPusher.filter;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.filter.base.Effect;

public final class ToneAdjustFilter extends Effect {
    private int paramLocation;
    private int paramsLocation;
    private int singleStepOffsetLocation;

    public ToneAdjustFilter(String fs) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", fs);
    }

    protected final void onInit() {
        super.onInit();
        this.singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        this.paramsLocation = GLES20.glGetUniformLocation(getProgram(), "params");
        this.paramLocation = GLES20.glGetUniformLocation(getProgram(), "param");
        setFloatVec4(this.paramsLocation, new float[]{0.6f, 0.8f, 0.25f, 0.25f});
    }

    protected final void onDestroy() {
        super.onDestroy();
    }

    public final void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(this.singleStepOffsetLocation, new float[]{2.0f / width, 2.0f / height});
    }

    public final void setLevel(int level) {
        // Example: level 5 gives max 3.5 and param 0.35, and level 14 gives 9.8, still under 10,
        // so 0.98. At level 15 max reaches 10.5 and param becomes 0.7, while negative levels clamp
        // to 0.
        float max = level * 0.7f;
        if (max < 10.0f) {
            setFloat(this.paramLocation, max * 0.1f > 0.0f ? max * 0.1f : 0.0f);
        } else {
            setFloat(this.paramLocation, 0.7f);
        }
    }
}
