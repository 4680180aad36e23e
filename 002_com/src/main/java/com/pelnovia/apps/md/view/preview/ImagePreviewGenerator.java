/*
 * Scales an image, loaded from a file path or passed in directly, to the requested size, or to 150
 * by 150 when none is given.
 */
package com.pelnovia.apps.md.view.preview;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

public class ImagePreviewGenerator implements PreviewGenerator {
    private static final Dimension defaultSize = new Dimension(150, 150);

    @Override
    public Image generate(final File inputFile, final Dimension previewSize) {
        final ImageIcon icon = new ImageIcon(inputFile.getAbsolutePath());
        final Image largeImage = icon.getImage();

        return generate(largeImage, previewSize);
    }

    public Image generate(final Image largeImage, Dimension previewSize) {
        if (previewSize == null) {
            previewSize = defaultSize;
        }

        // Width and height are set independently, so a 300 by 100 image becomes 150 by 150.
        return largeImage.getScaledInstance(previewSize.width, previewSize.height, Image.SCALE_SMOOTH);
    }
}
