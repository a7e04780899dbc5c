/*
 * Turns a file path into a lookup-table style filter. loadStyleFilter checks that the file exists
 * and decodes to a 512x512 bitmap, then wraps the bitmap in a private Effect subclass. That
 * subclass uploads the bitmap as a second texture when its GL program is initialised, binds it to
 * texture unit 3 around each draw and deletes it on destroy. Its shader maps each input pixel
 * through the table by blending the two tiles nearest its scaled blue value, then mixes the result
 * with the original colour by the level-derived intensity.
 */
package com.pridelix.StreamPusher.filter.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pridelix.StreamPusher.filter.base.Effect;
import com.pridelix.StreamPusher.report.StreamConfig;
import com.pridelix.StreamPusher.utils.ALog;

import java.io.File;

/**
 * Loads style filter models. A model is a 512x512 colour lookup image: 8x8 tiles of 64x64, blue
 * picking the tile, red and green the cell within it (the identity table maps every colour to
 * itself). The filter's level 0..10 is its strength.
 */
public class GPUImageFilterFactory {
    /**
     * Required width and height of a model; the shader's 512.0 and 0.125 constants assume this
     * size.
     */
    private static final int LUT_SIZE = 512;

    /**
     * Used as the log tag.
     */
    private final String name;

    public GPUImageFilterFactory(String name) {
        this.name = name;
    }

    /**
     * @return the style filter, or null for an empty name or a missing or unreadable model
     */
    public Effect loadStyleFilter(String path, Context context) {
        // A null or empty path returns null without logging; only a missing or undecodable file is
        // logged.
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (!new File(path).isFile()) {
            ALog.e(name, "style model not found: " + path);
            return null;
        }
        // decodeFile returns null for data it cannot decode, which the null test below catches.
        Bitmap table = BitmapFactory.decodeFile(path);
        if (table == null || table.getWidth() != LUT_SIZE || table.getHeight() != LUT_SIZE) {
            ALog.e(name, "not a " + LUT_SIZE + "x" + LUT_SIZE + " lookup image: " + path);
            return null;
        }
        return new LookupFilter(table);
    }

    private static final class LookupFilter extends Effect {
        /**
         * Worked example, blue 0.5: blue is 31.5, tile1 is index 31 at column 7, row 3, tile2 is
         * index 32 at column 0, row 4, and the two lookups are mixed half and half. The cell
         * offset adds half a texel, so a red or green of 0 or 1 samples the centre of the first or
         * last of a tile's 64 cells.
         */
        private static final String LOOKUP_FRAGMENT_SHADER = "precision mediump float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D lookupTexture;\n" +
                "uniform float intensity;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float blue = color.b * 63.0;\n" +
                "    vec2 tile1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n" +
                "    vec2 tile2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n" +
                "    vec2 cell = 0.5 / 512.0 + (63.0 / 512.0) * color.rg;\n" +
                "    vec4 c1 = texture2D(lookupTexture, tile1 * 0.125 + cell);\n" +
                "    vec4 c2 = texture2D(lookupTexture, tile2 * 0.125 + cell);\n" +
                "    vec4 mapped = mix(c1, c2, fract(blue));\n" +
                "    gl_FragColor = vec4(mix(color.rgb, mapped.rgb, intensity), color.a);\n" +
                "}";

        private final Bitmap table;
        /**
         * 0 means no texture is held, and deleteTable relies on that.
         */
        private int tableTexture = 0;
        private int tableLocation;
        private int intensityLocation;

        LookupFilter(Bitmap table) {
            super(VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
            this.table = table;
        }

        @Override
        protected void onInit() {
            super.onInit();
            tableLocation = GLES20.glGetUniformLocation(getProgram(), "lookupTexture");
            intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
            // A texture from an earlier onInit is deleted before a new one is made, so repeated
            // init does not keep two.
            deleteTable();
            tableTexture = StreamConfig.generateTexture(GLES20.GL_TEXTURE_2D);
            // Uploads into the texture that generateTexture has just left bound, with linear
            // filtering and clamped edges, then unbinds it.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, table, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The bitmap stays in the field, so a later onInit can upload it again.
            deleteTable();
        }

        @Override
        public void setLevel(int level) {
            // Level 0..10 becomes intensity 0.0..1.0. For example, 5 gives 0.5, half original and
            // half mapped, and 0 leaves the colour unchanged.
            setFloat(intensityLocation, level / 10.0f);
        }

        @Override
        protected void onDrawArraysPre() {
            // Unit 3 carries the table, and the sampler uniform must name the same unit.
            bindTexture(3, tableTexture);
            GLES20.glUniform1i(tableLocation, 3);
        }

        @Override
        protected void onDrawArraysAfter() {
            // Unbinds unit 3 after the draw so the table does not stay attached to it.
            bindTexture(3, 0);
        }

        private void deleteTable() {
            if (tableTexture != 0) {
                GLES20.glDeleteTextures(1, new int[]{tableTexture}, 0);
                tableTexture = 0;
            }
        }
    }
}
