package com.pelnovia.apps.md.view.preview;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

public interface PreviewGenerator {
    /**
     * @param size (optional, can be null)
     */
    Image generate(final File inputFile, final Dimension size);
}
