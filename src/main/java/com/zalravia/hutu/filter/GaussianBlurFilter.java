/*
 * Blurs an Image in place with a normalized Gaussian kernel covering three sigmas each side, built
 * once per call. It runs it as two one-dimensional passes: rows from colorArray into a temporary
 * buffer, then columns from that buffer back into colorArray. A single blur routine serves both
 * passes, driven only by strides; alpha is carried over unchanged from each source pixel.
 */
package com.zalravia.hutu.filter;

/**
 * 高斯模糊：先横向后纵向的可分离卷积，边缘取最近像素，直接改写 imageIn 并返回它
 */
public class GaussianBlurFilter implements IImageFilter {
    /**
     * 标准差（像素）
     */
    public float Sigma = 2f;

    @Override
    public Image process(Image imageIn) {
        // Sigma 2 gives radius 6 and a 13-tap kernel; a Sigma of 0 or less gives radius 0 or
        // below, which leaves the image as it is.
        int radius = (int) Math.ceil(Sigma * 3);
        if (radius < 1) {
            return imageIn;
        }
        float[] kernel = new float[radius * 2 + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2f * Sigma * Sigma));
            sum += kernel[i + radius];
        }
        // Dividing by the sum makes the weights add up to 1, so a flat area keeps its colour and
        // every result stays within 0 to 255.
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int w = imageIn.getWidth();
        int h = imageIn.getHeight();
        int[] tmp = new int[w * h];
        // Row pass: len = width pixels per line, adjacent pixels 1 apart, lines w apart.
        blur(imageIn.colorArray, tmp, w, h, kernel, radius, 1, w);
        // Column pass: each of the w columns has h pixels spaced w apart, and columns start 1
        // apart.
        blur(tmp, imageIn.colorArray, h, w, kernel, radius, w, 1);
        return imageIn;
    }

    /**
     * 沿一个方向卷积：每行 len 个像素，相邻像素下标差 step，行与行下标差 lineStep
     */
    private static void blur(int[] in, int[] out, int len, int lines, float[] kernel, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                float r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Indexes past either end clamp to the first or last pixel of the line, so
                    // edges are not darkened.
                    int j = i + k < 0 ? 0 : i + k >= len ? len - 1 : i + k;
                    int c = in[base + j * step];
                    float f = kernel[k + radius];
                    r += ((c >> 16) & 0xff) * f;
                    g += ((c >> 8) & 0xff) * f;
                    b += (c & 0xff) * f;
                }
                // Alpha is copied from the source pixel, never blurred.
                out[base + i * step] = (in[base + i * step] & 0xff000000) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
