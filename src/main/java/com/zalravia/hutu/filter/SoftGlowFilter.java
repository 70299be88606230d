/*
 * Produces a glow by blurring the image, brightening and contrasting the blur, then
 * screen-blending that result with a copy of the input taken first. The blur filter and the
 * brightness/contrast filter are set up once in the constructor and reused on every call.
 */
package com.zalravia.hutu.filter;

public class SoftGlowFilter implements IImageFilter {

    private static SoftGlowFilter singleton = null;
    BrightContrastFilter contrastFx=null;
    GaussianBlurFilter gaussianBlurFx=null;


    /**
     * Sigma goes to the blur, and brightness and contrast go to the second filter, which lifts the
     * blurred layer before blending.
     */
    public SoftGlowFilter(int nSigma,float nBrightness,float nContrast){
        contrastFx = new BrightContrastFilter();
        contrastFx.BrightnessFactor = nBrightness;
        contrastFx.ContrastFactor = nContrast;

        gaussianBlurFx = new GaussianBlurFilter();
        gaussianBlurFx.Sigma = nSigma;

    }

    @Override
    public Image process(Image imageIn) {
        //建立新的副本
        Image clone = imageIn.clone();
        //进行高斯模糊
        Image blurred = gaussianBlurFx.process(imageIn);
        //增加对比度 亮度
        Image result = contrastFx.process(blurred);
        //利用滤色有选择的替换。
        for(int x = 0; x<result.getWidth(); x++ ){
            // The loop bounds come from result, and clone is indexed with the same x and y, so
            // both must have the same size.
            for(int y = 0; y<result.getHeight(); y++ ){
                int old_r = clone.getRComponent(x,y);
                int old_g = clone.getGComponent(x,y);
                int old_b = clone.getBComponent(x,y);
                // Screen blend, which never darkens either input: old 100 with glow 150 gives 255
                // - (155 * 105) / 255 = 255 - 63 = 192.
                int r = 255 - ((255 - old_r) * (255 - result.getRComponent(x,y))) / 255;
                int g = 255 - ((255 - old_g) * (255 - result.getGComponent(x,y))) / 255;
                int b = 255 - ((255 - old_b) * (255 - result.getBComponent(x,y))) / 255;
                result.setPixelColor(x, y, r, g, b);
            }
        }
        return result;
    }

}
