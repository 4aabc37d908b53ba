/*
 * Declares one operation that turns an image file path, with an SVG flag, into a string result.
 */
package com.evbetia.player.ui;

public interface IImageProcessor
{
    String processImageFile(String filePath, boolean enableSvg);
}
