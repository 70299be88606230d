/*
 * Brightens and then raises contrast of every pixel of the given image in place, returning that
 * same object. Brightness adds a fixed offset to each channel, and contrast scales each channel's
 * distance from 128 by the squared (1 + ContrastFactor), with values clamped to 0..255 after each
 * stage.
 */
package com.zalravia.hutu.filter;

public class BrightContrastFilter implements IImageFilter {
    /**
     * 亮度
     */
    public float BrightnessFactor = 0.25f;
    /**
     * 对比度
     */
    public float ContrastFactor = 0f;


    @Override
    public Image process(Image imageIn) {
        //255*基本亮度
        int bfi = (int) (BrightnessFactor * 255f);
        //1+对比度
        float cf = 1f + ContrastFactor;
        //对比度平方
        cf *= cf;
        //对比度的定点数表示（1.0 对应 32768）
        int cfi = (int) (32768f * cf) + 1;

        // Each pixel is read, adjusted and written back before moving on, so the image is both
        // source and destination.
        for(int x = 0; x<imageIn.getWidth(); x++ ){
            for(int y = 0; y<imageIn.getHeight(); y++ ){
                int r = imageIn.getRComponent(x,y);
                int g = imageIn.getGComponent(x,y);
                int b = imageIn.getBComponent(x,y);
                int ri,gi,bi;
                // With the default 0.25, bfi is 63, so a red of 220 becomes 283 and is clamped to
                // 255.
                if(bfi!=0){
                    ri = r + bfi;
                    gi = g + bfi;
                    bi = b + bfi;
                    r=ri > 255 ? 255 : ri < 0 ? 0 : ri;
                    g=gi > 255 ? 255 : gi < 0 ? 0 : gi;
                    b=bi > 255 ? 255 : bi < 0 ? 0 : bi;
                }
                // A ContrastFactor of 0 gives cf 1 and cfi 32769, so this skips the contrast stage
                // exactly when contrast is unchanged.
                if(cfi != 32769){
                    ri = r-128;
                    gi = g-128;
                    bi = b-128;
                    // Shifting right by 15 divides by 32768: with ContrastFactor 0.5, cfi is
                    // 73729, and red 200 gives 72 * 73729 >> 15 = 162, then 290, which is clamped
                    // to 255.
                    ri = (ri * cfi) >> 15;
                    gi = (gi * cfi) >> 15;
                    bi = (bi * cfi) >> 15;
                    ri = ri+128;
                    gi = gi+128;
                    bi = bi+128;
                    r=ri > 255 ? 255 : ri < 0 ? 0 : ri;
                    g=gi > 255 ? 255 : gi < 0 ? 0 : gi;
                    b=bi > 255 ? 255 : bi < 0 ? 0 : bi;
                }
                imageIn.setPixelColor(x, y, r, g, b);
            }
        }
        return imageIn;
    }
}
