package com.pridelix.StreamPusher.filter;

import android.opengl.GLES20;

import com.pridelix.StreamPusher.filter.base.Effect;

/**
 * Skin whitening: a logarithmic brightening curve mixed over the input by the level (0..10).
 */
public class GPUImageSkinWhitenFilter extends Effect {
    private static final String WHITEN_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float whitening;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 bright = log(color.rgb * 2.0 + 1.0) / log(3.0);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, bright, whitening), color.a);\n" +
            "}";

    private int whiteningLocation;

    /**
     * @param fs a fragment shader with the float uniform {@code whitening}, or null for the
     *           built-in one
     */
    public GPUImageSkinWhitenFilter(String fs) {
        super(VERTEX_SHADER, fs != null ? fs : WHITEN_FRAGMENT_SHADER);
    }

    @Override
    protected void onInit() {
        super.onInit();
        whiteningLocation = GLES20.glGetUniformLocation(getProgram(), "whitening");
    }

    @Override
    public void setLevel(int level) {
        setFloat(whiteningLocation, level / 10.0f);
    }
}
