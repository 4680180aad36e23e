package com.pelnovia.apps.md.view.preview;

import com.pelnovia.apps.md.view.gui.MDImages;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * A preview generator that always returns a generic file icon.
 * Used by DocumentPreviewGenerator when a preview can't be generated
 */
public class VoidPreviewGenerator implements PreviewGenerator {
    @Override
    public Image generate(File inputFile, Dimension size) {
        ImageIcon icon =  (ImageIcon) MDImages.getMDIcon("/com/pelnovia/apps/md/view/gui/icons/generic_file_icon.png");
        return icon.getImage();
    }
}
