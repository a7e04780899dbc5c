package com.pridelix.StreamPusher.sdk;

import android.graphics.Bitmap;

/**
 * 自定义水印载入抽象类<br/>
 * 在应用需要实时绘制水印的时候，可以继承使用
 *
 */
public abstract class SPStickerController implements Comparable<SPStickerController> {

    /** 当前水印左上角坐标X */
    public float x;
    /** 当前水印左上角坐标Y */
    public float y;

    /**当前水印宽度 */
    public float width;
    /**当前水印高度 */
    public float height;

    /** 是否自动回收 */
    public boolean bitmapAutoRecycle = false;

    protected Bitmap stickerBmp;

    @Override
    public int compareTo(SPStickerController sticker) {
        // Sorts by ascending zOrder, and equal zOrder values compare as 0.
        return this.zOrder - sticker.zOrder;
    }

    /**
     * 初始化方法
     *
     * @param landscape true 横屏，false 竖屏
     */
    public abstract void onInit(boolean landscape);

    /**
     * 渲染方法
     *
     * @param width 分辨率宽度
     * @param height 分辨率高度
     * @param left 右旋需要翻转
     * @param type 绘制类型
     */
    public abstract boolean onDrawSticker(int width, int height, boolean left,
            DrawStickerType type);

    /**
     * 释放资源
     *
     * @param landscape true 横屏，false 竖屏
     */
    public abstract void onDestroy(boolean landscape);

    /**
     * 获取水印资源
     */
    public synchronized Bitmap getSticker(final boolean bTwoSets, final DrawStickerType type) {
        // Both parameters are ignored here. It returns the bitmap from the last setSticker, or
        // null if none was set.
        return stickerBmp;
    }

    /**
     * 给外部提供的重置水印 bitmap 接口, 用于动态贴图 <br/>
     *
     * @param stikerBitmap 设置的Bitmap
     */
    public synchronized void setSticker(Bitmap stikerBitmap) {
        // get and set both lock on this instance, so a render thread never races the caller that
        // swaps the bitmap.
        stickerBmp = stikerBitmap;
    }

    /**
     * 给外部提供的重置水印 bitmap 接口<br/>
     *
     * @param stikerBitmap 设置的Bitmap
     * @param type 绘制类型
     */
    public synchronized void setSticker(Bitmap stikerBitmap, final DrawStickerType type) {
        // type is ignored in this class, so this behaves the same as setSticker(Bitmap).
        stickerBmp = stikerBitmap;
    }

    /** 绘制类型：PRIVIEW预览，ENCODE编码，DOUBLE预览和编码 */
    public enum DrawStickerType {
        /** 预览和编码 */
        DOUBLE,
        /** 编码 */
        ENCODE,
        /** 预览 */
        PRIVIEW
    }

    /**
     * 渲染层级，接入方可自定义
     */
    public int zOrder;
};
