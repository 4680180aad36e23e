/*
 * Cuts an image into a nine-part grid of four corners, four edges and a center, using insets, and
 * paints them at any target size. Corners keep their native size while edges and the center
 * stretch. The constructor converts the image to a BufferedImage and slices it through setInsets.
 * drawStretchedImage then reads the stored insets and slice fields, so it depends on setInsets
 * having run.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;

public class StretchableImage {

  BufferedImage topLeft,   topRight,    top;
  BufferedImage bottomLeft,bottomRight, bottom;
  BufferedImage left,                   right;
  BufferedImage center;

  BufferedImage originalImage;
  Insets insets;

  public StretchableImage(Image img, Insets in) {
    originalImage = MDImages.toBufferedImage(img);
    this.setInsets(in);
  }

  public void setInsets(Insets in) {
    BufferedImage img = originalImage;
    int h = img.getHeight();
    int w = img.getWidth();

    // The clamped insets are kept for drawing, while the slicing below uses the raw values; e.g. a
    // 20x20 image with left 8 and right 8 gives iw 4, so the top and bottom strips are 4 pixels
    // wide.
    insets = new Insets(Math.min(in.top, h),    Math.min(in.left, w), Math.min(in.bottom, h),    Math.min(in.right, w));

    int iw = w-in.left-in.right;
    int ih = h-in.top-in.bottom;

    // A slice is null whenever its width or height would be zero or less, and drawStretchedImage
    // skips null slices.
    topLeft     = in.top>0    && in.left>0   ? img.getSubimage(0,               0,           in.left, in.top) : null;
    top         = in.top>0    && iw>0        ? img.getSubimage(insets.left,     0,           iw,      in.top) : null;
    topRight    = in.top>0    && in.right>0  ? img.getSubimage(img.getWidth()-in.right, 0,  in.right, in.top) : null;

    left        = in.left>0   && ih>0        ? img.getSubimage(0,               in.top,      in.left, ih)   : null;
    center      = iw>0        && ih>0        ? img.getSubimage(in.left,         in.top,      iw,      ih)   : null;
    right       = in.right>0  && ih>0        ? img.getSubimage(img.getWidth()-in.right, in.top, in.right,  img.getHeight()-in.top-in.bottom) : null;

    bottomLeft  = in.bottom>0 && in.left>0   ? img.getSubimage(0, img.getHeight()-in.bottom, in.left,  in.bottom) : null;
    bottom      = in.bottom>0 && iw>0        ? img.getSubimage(in.left, img.getHeight()-in.bottom, iw,  in.bottom) : null;
    bottomRight = in.bottom>0 && in.right>0  ? img.getSubimage(img.getWidth()-in.right, img.getHeight()-in.bottom, in.right,  in.bottom) : null;

  }

  void drawStretchedImage(Graphics g, int width, int height) {
    // Right and bottom pieces start here so their outer edges meet width and height; e.g. width
    // 100 with right inset 8 puts them at x 92.
    Point botRightPt = new Point(width - insets.right, height - insets.bottom);

    // The center and edges are painted first, and the corners go on top at their unscaled inset
    // sizes.
    if (center!=null) g.drawImage(center,
        insets.left, insets.top,
        width- insets.left- insets.right,height - insets.top-
        insets.bottom, null);

    if (top!=null) g.drawImage(top,
        insets.left, 0, width-insets.left-insets.right, insets.top, null);

    if (bottom!=null) g.drawImage(bottom,
        insets.left, botRightPt.y, width-
        insets.left-insets.right, insets.bottom, null);

    if (left!=null) g.drawImage(left,
        0, insets.top, insets.left, height
        -insets.bottom-insets.top, null);

    if (right!=null) g.drawImage(right,
        botRightPt.x, insets.top, insets.right, height-insets.bottom-insets.top,
        null);

    if (topLeft!=null) g.drawImage(topLeft, 0, 0, insets.left, insets.top, null);

    if (bottomLeft!=null) g.drawImage(bottomLeft, 0, botRightPt.y, insets.left, insets.bottom, null);

    if (topRight!=null) g.drawImage(topRight, botRightPt.x, 0, insets.right, insets.top, null);

    if (bottomRight!=null) g.drawImage(bottomRight, botRightPt.x, botRightPt.y, insets.right, insets.bottom, null);

  }

}
