/*
 * Base class for custom video filters. It builds a shader program from the caller's vertex and
 * fragment sources and puts a pass-through shader in place of either one that is null. The draw
 * hooks here are empty and the other overrides only forward to Effect. A subclass can find a
 * uniform with getUniformLocation and set it through the forwarded setters.
 */
package com.pridelix.StreamPusher.sdk;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.pridelix.StreamPusher.filter.base.Effect;

/**
 * 视频滤镜基类。
 * <p>
 * 继承并重写该类的相关方法可实现视频滤镜效果。
 */
public class SPVideoFilter extends Effect {
    /**
     * 视频滤镜的构造函数。
     *
     * @param vertexShader   自定义的顶点着色器，若为null则采用默认的顶点着色器
     * @param fragmentShader 自定义的片元着色器
     */
    public SPVideoFilter(String vertexShader, String fragmentShader) {
        // The default vertex shader passes the position through unchanged and copies the xy of the
        // texture coordinate into the varying textureCoordinate. The default fragment shader
        // samples inputImageTexture at that point, so with both defaults the output equals the
        // input. A null fragment shader is also replaced, unlike what the Javadoc suggests. A
        // custom shader paired with a default one must use the same varying name,
        // textureCoordinate.
        super(vertexShader != null ? vertexShader :
                        "attribute vec4 position;\n" +
                                "attribute vec4 inputTextureCoordinate;\n" +
                                " \n" +
                                "varying vec2 textureCoordinate;\n" +
                                " \n" +
                                "void main()\n" +
                                "{\n" +
                                "    gl_Position = position;\n" +
                                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                                "}",
                fragmentShader != null ? fragmentShader :
                        "varying highp vec2 textureCoordinate;\n" +
                                " \n" +
                                "uniform sampler2D inputImageTexture;\n" +
                                " \n" +
                                "void main()\n" +
                                "{\n" +
                                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                                "}");
    }

    /**
     * Both draw hooks are empty, so the base filter sets no extra uniforms.
     */
    @Override
    protected void onDrawArraysPre() {

    }

    @Override
    protected void onDrawArraysAfter() {

    }

    /**
     * These overrides only call super. A subclass that overrides them should keep the super call
     * so the base setup and teardown still run.
     */
    @Override
    protected void onInit() {
        super.onInit();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the standard GL lookup on this filter's program, so it gives -1 for a name that is not
     * an active uniform. It needs a linked program and a current GL context on the calling thread.
     */
    protected int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(getProgram(), name);
    }

    /**
     * Forwards to Effect unchanged, as do the setters below.
     */
    @Override
    protected void setInteger(int location, int intValue) {
        super.setInteger(location, intValue);
    }

    @Override
    protected void setFloat(int location, float floatValue) {
        super.setFloat(location, floatValue);
    }

    @Override
    protected void setFloatVec2(int location, float[] arrayValue) {
        super.setFloatVec2(location, arrayValue);
    }

    @Override
    protected void setFloatVec3(int location, float[] arrayValue) {
        super.setFloatVec3(location, arrayValue);
    }

    @Override
    protected void setFloatVec4(int location, float[] arrayValue) {
        super.setFloatVec4(location, arrayValue);
    }

    @Override
    protected void setFloatArray(int location, float[] arrayValue) {
        super.setFloatArray(location, arrayValue);
    }

    @Override
    protected void setPoint(int location, PointF point) {
        super.setPoint(location, point);
    }

    @Override
    protected void setUniformMatrix3f(int location, float[] matrix) {
        super.setUniformMatrix3f(location, matrix);
    }

    @Override
    protected void setUniformMatrix4f(int location, float[] matrix) {
        super.setUniformMatrix4f(location, matrix);
    }
}
