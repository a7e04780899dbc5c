package com.pridelix.StreamPusher.video;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pridelix.StreamPusher.filter.BeautyFilterGroup;
import com.pridelix.StreamPusher.filter.BilateralBlurFilter;
import com.pridelix.StreamPusher.filter.GPUImageSkinWhitenFilter;
import com.pridelix.StreamPusher.filter.ToneAdjustFilter;
import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.filter.core.ImageFlipMode;
import com.pridelix.StreamPusher.filter.core.TextureCoords;
import com.pridelix.StreamPusher.report.StreamConfig;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * The camera's filter stage. An input pass samples the camera's OES texture with its transform
 * into a 2D texture; the effect of the current SPManager.FilterType (by ordinal) then runs over
 * it. Custom filters, the filter list and the level arrive from the event thread and are only
 * stored; effects are created, initialised, drawn and destroyed on the render thread.
 */
public final class VideoFilterPipeline {
    private static final int NONE = 0;
    private static final int BEAUTYG = 1;
    private static final int BEAUTYG1 = 2;
    private static final int BEAUTYB = 3;
    private static final int SKINWHITEN = 4;
    private static final int BEAUTYWHITEN = 5;
    private static final int CUSTOMIZE = 6;
    private static final int CUSTOMIZEGROUP = 7;

    /**
     * Texture coordinates turned by 180 degrees about the centre: (s, t) -> (1 - s, 1 - t).
     */
    private static final float[] TURN_180 = {
            -1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            1, 1, 0, 1,
    };

    private static final String OES_VERTEX_SHADER = "uniform mat4 textureTransform;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
            "}";
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * What both beauty shaders declare: the uniforms ToneAdjustFilter sets, and the luma weights.
     */
    private static final String BEAUTY_HEADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform vec4 params;\n" +
            "uniform float param;\n" +
            "const vec3 W = vec3(0.299, 0.587, 0.114);\n";

    /**
     * BEAUTYG: smooths flat areas (skin) against a ring average, keeps edges, then brightens and
     * saturates a little. params = (saturation, smoothing, edge threshold, brightness).
     */
    private static final String BEAUTY_FRAGMENT_SHADER_A = BEAUTY_HEADER +
            "vec3 sampleAt(float x, float y)\n" +
            "{\n" +
            "    return texture2D(inputImageTexture, textureCoordinate + singleStepOffset * vec2(x, y)).rgb;\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = color.rgb;\n" +
            "    sum += sampleAt(-2.0, 0.0) + sampleAt(2.0, 0.0) + sampleAt(0.0, -2.0) + sampleAt(0.0, 2.0);\n" +
            "    sum += sampleAt(-1.5, -1.5) + sampleAt(1.5, -1.5) + sampleAt(-1.5, 1.5) + sampleAt(1.5, 1.5);\n" +
            "    vec3 blur = sum / 9.0;\n" +
            "    float detail = abs(dot(color.rgb - blur, W));\n" +
            "    float keep = smoothstep(0.0, params.z * 0.2, detail);\n" +
            "    vec3 smoothed = mix(blur, color.rgb, max(keep, 1.0 - params.y));\n" +
            "    vec3 bright = smoothed + params.w * (1.0 - smoothed) * smoothed;\n" +
            "    float luma = dot(bright, W);\n" +
            "    bright = clamp(mix(vec3(luma), bright, 1.0 + params.x * 0.2), 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, bright, param), color.a);\n" +
            "}";

    /**
     * BEAUTYG1: a luminance-weighted average over two rings of eight directions, then a
     * logarithmic brightening.
     */
    private static final String BEAUTY_FRAGMENT_SHADER_B = BEAUTY_HEADER +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float centre = dot(color.rgb, W);\n" +
            "    vec3 sum = color.rgb;\n" +
            "    float total = 1.0;\n" +
            "    for (int i = 0; i < 8; i++) {\n" +
            "        float angle = float(i) * 0.785398;\n" +
            "        vec2 dir = vec2(cos(angle), sin(angle));\n" +
            "        for (int r = 1; r <= 2; r++) {\n" +
            "            vec3 s = texture2D(inputImageTexture, textureCoordinate + singleStepOffset * dir * float(r) * 1.5).rgb;\n" +
            "            float w = 1.0 - clamp(abs(dot(s, W) - centre) / (params.z * 0.4), 0.0, 1.0);\n" +
            "            sum += s * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothed = sum / total;\n" +
            "    float k = params.w * 4.0;\n" +
            "    vec3 bright = log(smoothed * k + 1.0) / log(k + 1.0);\n" +
            "    vec3 result = mix(smoothed, bright, params.y * 0.5);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, result, param), color.a);\n" +
            "}";

    /**
     * BEAUTYB: a 5x5 bilateral blur; samples are weighted by distance and by colour difference
     * scaled by distanceNormalizationFactor.
     */
    private static final String BILATERAL_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform float distanceNormalizationFactor;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = vec3(0.0);\n" +
            "    float total = 0.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            vec2 offset = vec2(float(x), float(y));\n" +
            "            vec3 s = texture2D(inputImageTexture, textureCoordinate + singleStepOffset * offset).rgb;\n" +
            "            float spatial = 0.18 * exp(-dot(offset, offset) / 8.0);\n" +
            "            float w = spatial * (1.0 - min(distance(s, centre.rgb) * distanceNormalizationFactor, 1.0));\n" +
            "            sum += s * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = vec4(sum / total, centre.a);\n" +
            "}";

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private CameraInput input = null;
    private Effect effect = null;
    private Object effectSource = null;
    private int filterType = NONE;

    private volatile Effect customFilter = null;
    private volatile List filterList = null;
    private volatile int level = -1;
    private boolean levelApplied = false;
    private int appliedLevel = 0;

    private int displayWidth = 0;
    private int displayHeight = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;

    public VideoFilterPipeline(VideoEncodeConfig config) {
        vertexBuffer = StreamConfig.createFloatBuffer(TextureCoords.VERTICES);
        textureBuffer = StreamConfig.createFloatBuffer(TextureCoords.getTextureCoords(ImageFlipMode.NORMAL, false, true));
    }

    public void setCustomFilter(Effect filter) {
        customFilter = filter;
    }

    public void setFilterList(List filters) {
        filterList = filters;
    }

    public void init() {
        input = new CameraInput();
        input.init();
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Replaces the effect with the one for {@code ordinal}.
     *
     * @return 0, or -1 when the type has no effect (CUSTOMIZE without a filter, CUSTOMIZEGROUP
     * without filters, an unknown ordinal) or its effect did not initialise; the pipeline is then
     * at NONE
     */
    public int setFilterType(int ordinal, Context context) {
        releaseEffect();
        Effect next = createEffect(ordinal);
        if (next == null && ordinal != NONE) {
            filterType = NONE;
            return -1;
        }
        if (next != null) {
            next.init();
            if (!next.isInitialized()) {
                next.destroy();
                filterType = NONE;
                return -1;
            }
            applySize(next);
        }
        effect = next;
        effectSource = ordinal == CUSTOMIZE ? customFilter : ordinal == CUSTOMIZEGROUP ? filterList : null;
        filterType = ordinal;
        levelApplied = false;
        return 0;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Display size, then output (texture) size; applied only when one changes.
     */
    public void setSize(int dwidth, int dheight, int owidth, int oheight) {
        if (displayWidth == dwidth && displayHeight == dheight
                && outputWidth == owidth && outputHeight == oheight) {
            return;
        }
        displayWidth = dwidth;
        displayHeight = dheight;
        outputWidth = owidth;
        outputHeight = oheight;
        if (input != null) {
            applySize(input);
        }
        if (effect != null) {
            applySize(effect);
            // A size change resets step uniforms some effects also derive from the level.
            levelApplied = false;
        }
    }

    /**
     * @param oesTexture the camera texture
     * @param flip       turn the picture by 180 degrees (the camera's stored rotation flip)
     * @param transform  the texture transform, rotation included
     * @return the filtered texture, output size
     */
    public int drawFrame(int oesTexture, boolean flip, float[] transform) {
        // A custom filter or list replaced while in use is picked up here.
        if ((filterType == CUSTOMIZE && effectSource != customFilter)
                || (filterType == CUSTOMIZEGROUP && effectSource != filterList)) {
            setFilterType(filterType, null);
        }
        float[] matrix = transform;
        if (flip) {
            matrix = new float[16];
            Matrix.multiplyMM(matrix, 0, transform, 0, TURN_180, 0);
        }
        input.setTransform(matrix);
        int texture = input.onDrawFrame(oesTexture, vertexBuffer, textureBuffer);
        if (effect == null) {
            return texture;
        }
        int current = level;
        if (!levelApplied || appliedLevel != current) {
            effect.setLevel(current);
            appliedLevel = current;
            levelApplied = true;
        }
        return effect.onDrawFrame(texture, vertexBuffer, textureBuffer);
    }

    public void destroy() {
        releaseEffect();
        if (input != null) {
            input.destroy();
            input = null;
        }
    }

    private Effect createEffect(int ordinal) {
        switch (ordinal) {
            case BEAUTYG:
                return new ToneAdjustFilter(BEAUTY_FRAGMENT_SHADER_A);
            case BEAUTYG1:
                return new ToneAdjustFilter(BEAUTY_FRAGMENT_SHADER_B);
            case BEAUTYB:
                return new BilateralBlurFilter(Effect.VERTEX_SHADER, BILATERAL_FRAGMENT_SHADER);
            case SKINWHITEN:
                return new GPUImageSkinWhitenFilter(null);
            case BEAUTYWHITEN:
                return new BeautyFilterGroup(Effect.VERTEX_SHADER, BILATERAL_FRAGMENT_SHADER);
            case CUSTOMIZE:
                return customFilter;
            case CUSTOMIZEGROUP:
                List filters = filterList;
                return filters == null || filters.isEmpty() ? null : new BeautyFilterGroup(filters);
            default:
                return null;
        }
    }

    private void releaseEffect() {
        if (effect != null) {
            effect.destroy();
            effect = null;
        }
        effectSource = null;
    }

    private void applySize(Effect target) {
        target.onDisplaySizeChanged(displayWidth, displayHeight);
        target.onOutputSizeChanged(outputWidth, outputHeight);
    }

    /**
     * Samples the external (OES) camera texture through the transform into its framebuffer.
     */
    private static final class CameraInput extends Effect {
        private int transformLocation;
        private int oesTexture;

        CameraInput() {
            super(OES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
        }

        @Override
        protected void onInit() {
            super.onInit();
            transformLocation = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
        }

        void setTransform(float[] matrix) {
            setUniformMatrix4f(transformLocation, matrix);
        }

        /**
         * The OES texture is bound to its own target in onDrawArraysPre; unit 0's 2D target gets
         * none.
         */
        @Override
        public int onDrawFrame(int tex, FloatBuffer cube, FloatBuffer coords) {
            oesTexture = tex;
            return super.onDrawFrame(0, cube, coords);
        }

        @Override
        protected void onDrawArraysPre() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        }

        @Override
        protected void onDrawArraysAfter() {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
    }
}
