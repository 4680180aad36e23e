/*
 * Bundles a base image with a higher-resolution variant as one multi-resolution BufferedImage,
 * serving the variant for larger requested sizes.
 */
package com.pelnovia.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import java.awt.image.MultiResolutionImage;

public class SunMultiResBufferedImage extends BufferedImage implements MultiResolutionImage {
  Image highResolutionImage;

  public SunMultiResBufferedImage(BufferedImage baseImage, BufferedImage highResolutionImage) {
    super(baseImage.getWidth(), baseImage.getHeight(), baseImage.getType());
    this.highResolutionImage = highResolutionImage;
    // The superclass constructor only allocates a blank raster, so the base pixels are drawn in
    // here.
    Graphics g = getGraphics();
    g.drawImage(baseImage, 0, 0, null);
    g.dispose();
  }

  public static BufferedImage makeMultiresImage(BufferedImage baseImg, BufferedImage hiResImage) {
    return new SunMultiResBufferedImage(baseImg, hiResImage);
  }

  @Override
  public Image getResolutionVariant(double width, double height) {
    // A 16x16 base returns the variant for a 32x16 request but itself for 16x16.
    if(width > this.getWidth() || height > this.getHeight()) {
      return highResolutionImage;
    }
    return this;
  }

  @Override
  public List<Image> getResolutionVariants() {
    return Arrays.asList(this, highResolutionImage);
  }
}
