/*
 * Bitmap effects that each copy the source pixels into an int array, change every pixel by its own
 * formula and write the result to a new ARGB_8888 bitmap. argb clamps every channel to 0–255 and
 * keeps the source pixel's alpha. Filters that look at neighbours write into a second array, so
 * they read only unmodified pixels.
 */
package com.zalravia.hutu.filter;

import android.graphics.Bitmap;

/**
 * 图片特效：每个方法读源图像素，返回新图，源图不变
 */
public class ImageUtil {

    private static int[] pixels(Bitmap bmp) {
        int[] p = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(p, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return p;
    }

    private static Bitmap toBitmap(int[] p, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(p, 0, w, 0, 0, w, h);
        return bmp;
    }

    private static int clamp(int v) {
        return v > 255 ? 255 : v < 0 ? 0 : v;
    }

    private static int argb(int a, int r, int g, int b) {
        // Only the top byte of a is used; clamping stops overflow into the next channel, e.g. r =
        // 300 becomes 255.
        return (a & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * 怀旧：棕褐色调
     */
    public static Bitmap oldRemeber(Bitmap bmp) {
        int[] p = pixels(bmp);
        for (int i = 0; i < p.length; i++) {
            int r = (p[i] >> 16) & 0xff, g = (p[i] >> 8) & 0xff, b = p[i] & 0xff;
            // Sepia weights; white (255, 255, 255) gives red 0.393+0.769+0.189 = 1.351 × 255 ≈
            // 344, clamped to 255.
            p[i] = argb(p[i], (int) (0.393 * r + 0.769 * g + 0.189 * b), (int) (0.349 * r + 0.686 * g + 0.168 * b),
                    (int) (0.272 * r + 0.534 * g + 0.131 * b));
        }
        return toBitmap(p, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * LOMO：提高对比度，四角压暗；strength 越大暗角越重（到角落时压暗 strength/255，超过 255 即全黑）
     */
    public static Bitmap lomo(Bitmap bmp, int strength) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] p = pixels(bmp);
        // max is the squared distance from center to corner, so the squared-distance ratio below
        // runs from 0 at the center to 1 at the corners.
        double cx = w / 2.0, cy = h / 2.0, max = cx * cx + cy * cy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Fraction of brightness kept; at a corner it is 1 − strength/255, e.g. strength
                // 128 keeps about 0.5. Values below 0 are held at 0.
                double keep = Math.max(0, 1 - ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / max * strength / 255);
                int r = (p[i] >> 16) & 0xff, g = (p[i] >> 8) & 0xff, b = p[i] & 0xff;
                // Contrast is stretched by 1.2 around 128 before darkening: r = 200 gives 214.4,
                // and r = 0 gives −25.6, which is clamped to 0.
                p[i] = argb(p[i], (int) (((r - 128) * 1.2 + 128) * keep), (int) (((g - 128) * 1.2 + 128) * keep),
                        (int) (((b - 128) * 1.2 + 128) * keep));
            }
        }
        return toBitmap(p, w, h);
    }

    /**
     * 光照：以 (centerX, centerY) 为中心、短边一半为半径的光斑，越近越亮
     */
    public static Bitmap sunshine(Bitmap bmp, int centerX, int centerY) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] p = pixels(bmp);
        // Images whose shorter side is under 2 px get radius 0, so no pixel is brightened.
        int radius = Math.min(w, h) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double d = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));
                if (d < radius) {
                    int i = y * w + x;
                    // Adds up to 150 at the center, falling linearly to 0 at the radius; halfway
                    // out adds 75.
                    int add = (int) (150 * (1 - d / radius));
                    p[i] = argb(p[i], ((p[i] >> 16) & 0xff) + add, ((p[i] >> 8) & 0xff) + add, (p[i] & 0xff) + add);
                }
            }
        }
        return toBitmap(p, w, h);
    }

    /**
     * 浮雕：与左上邻点之差加灰度 128
     */
    public static Bitmap emboss(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] p = pixels(bmp);
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Neighbour indexes clamp at 0, so pixel (0, 0) is compared with itself and comes
                // out flat grey 128.
                int i = y * w + x, j = Math.max(y - 1, 0) * w + Math.max(x - 1, 0);
                int v = (((p[i] >> 16) & 0xff) + ((p[i] >> 8) & 0xff) + (p[i] & 0xff)
                        - ((p[j] >> 16) & 0xff) - ((p[j] >> 8) & 0xff) - (p[j] & 0xff)) / 3 + 128;
                out[i] = argb(p[i], v, v, v);
            }
        }
        return toBitmap(out, w, h);
    }

    /**
     * 锐化：中心加上拉普拉斯值（中心与八邻点之差的和）的 0.3 倍
     */
    public static Bitmap sharpenImageAmeliorate(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] p = pixels(bmp);
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int r = 0, g = 0, b = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Out-of-range neighbours clamp to the nearest edge pixel.
                        int c = p[Math.min(Math.max(y + dy, 0), h - 1) * w + Math.min(Math.max(x + dx, 0), w - 1)];
                        // Weights 8 for the center and −1 for the eight neighbours add up to 0, so
                        // flat areas come out unchanged.
                        int f = dx == 0 && dy == 0 ? 8 : -1;
                        r += ((c >> 16) & 0xff) * f;
                        g += ((c >> 8) & 0xff) * f;
                        b += (c & 0xff) * f;
                    }
                }
                // E.g. center 100 with all neighbours 90: 800 − 720 = 80, 80 × 3 / 10 = 24, giving
                // 124.
                out[i] = argb(p[i], ((p[i] >> 16) & 0xff) + r * 3 / 10, ((p[i] >> 8) & 0xff) + g * 3 / 10, (p[i] & 0xff) + b * 3 / 10);
            }
        }
        return toBitmap(out, w, h);
    }
}
