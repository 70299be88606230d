/*
 * Filter contract: takes an Image and returns the filtered Image.
 */
package com.zalravia.hutu.filter;

/**
 * 图片滤镜
 */
public interface IImageFilter {
    Image process(Image imageIn);
}
