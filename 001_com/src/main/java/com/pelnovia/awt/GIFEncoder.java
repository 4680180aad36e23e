/*
 * Copies any AWT image into an opaque RGB buffer when built, then writes that buffer as a GIF
 * through ImageIO.
 */
package com.pelnovia.awt;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as a GIF file (through the JDK's GIF image writer).
 */
public class GIFEncoder
{
  private final BufferedImage image;

  public GIFEncoder(Image image) throws AWTException {
    if (image == null) throw new AWTException("no image to encode");
    int w = image.getWidth(null), h = image.getHeight(null);
    // An image not yet loaded reports -1 here, so it is rejected.
    if (w <= 0 || h <= 0) throw new AWTException("image size not known");
    // The RGB type has no alpha, so transparent pixels come out black.
    this.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = this.image.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
  }

  public void Write(OutputStream out) throws IOException {
    // ImageIO reports false when no writer handles the format.
    if (!ImageIO.write(image, "gif", out)) throw new IOException("no GIF writer available");
  }
}
