/*
 * Holds a bitmap's pixels as a row-major ARGB int array that filters read and write directly. The
 * constructor copies the pixels out of the source bitmap, so edits never reach it. Results become
 * a new bitmap only through copyPixelsFromBuffer, or getImage on first use.
 */
package com.zalravia.hutu.filter;

import android.graphics.Bitmap;

/**
 * 图片的像素缓冲：滤镜读写 colorArray，copyPixelsFromBuffer 把缓冲写进新图，源图不变
 */
public class Image implements Cloneable {
    private final int width;
    private final int height;
    /**
     * Pixel (x, y) sits at y * width + x; public so filters can replace or edit it directly.
     */
    public int[] colorArray;
    /**
     * Built lazily by getImage; it is not rebuilt by later edits, so copyPixelsFromBuffer has to
     * be called again after further changes.
     */
    private Bitmap destImage;

    public Image(Bitmap img) {
        width = img.getWidth();
        height = img.getHeight();
        colorArray = new int[width * height];
        img.getPixels(colorArray, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRComponent(int x, int y) {
        return (colorArray[y * width + x] >> 16) & 0xff;
    }

    public int getGComponent(int x, int y) {
        return (colorArray[y * width + x] >> 8) & 0xff;
    }

    public int getBComponent(int x, int y) {
        return colorArray[y * width + x] & 0xff;
    }

    /**
     * 保留原透明度
     */
    public void setPixelColor(int x, int y, int r, int g, int b) {
        int i = y * width + x;
        // r, g and b must each be 0 to 255; larger values would spill into neighbouring channels.
        colorArray[i] = (colorArray[i] & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * 把像素缓冲写进新图
     */
    public void copyPixelsFromBuffer() {
        destImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        destImage.setPixels(colorArray, 0, width, 0, 0, width, height);
    }

    public Bitmap getImage() {
        if (destImage == null) {
            copyPixelsFromBuffer();
        }
        return destImage;
    }

    @Override
    public Image clone() {
        try {
            Image image = (Image) super.clone();
            // The pixel array is copied so edits to the clone leave this image alone, and the
            // output bitmap is cleared so the clone builds its own.
            image.colorArray = colorArray.clone();
            image.destImage = null;
            return image;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
