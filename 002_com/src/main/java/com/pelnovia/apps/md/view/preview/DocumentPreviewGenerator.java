/*
 * Makes a thumbnail chosen by file extension. A PDF has its first page rendered with the PDF
 * renderer library, and the result is scaled by ImagePreviewGenerator. A PDF that fails to load
 * with an IOException gets the generic file icon from VoidPreviewGenerator, and any other media
 * type gets null.
 */
package com.pelnovia.apps.md.view.preview;

import com.zaltaria.pelnovia.model.MediaType;
import com.pelnovia.util.StringUtils;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public class DocumentPreviewGenerator implements PreviewGenerator {
    /**
     * Used whenever the caller passes a null size.
     */
    private static final Dimension defaultPDFSize = new Dimension(150, 150);

    @Override
    public Image generate(final File inputFile, Dimension previewSize) {
        String extension = StringUtils.getExtensionFromFilename(inputFile.getName());
        MediaType mt = MediaType.withExtension(extension);
        if (mt.equals(MediaType.DOCUMENT_PDF)) {
            Image preview = null;
            try {
                if (previewSize == null) {
                    previewSize = defaultPDFSize;
                }
                preview = generatePDFPreview(inputFile, previewSize);
                return preview;
            } catch (IOException e) {
                System.err.println("Couldn't generate pdf preview");
                e.printStackTrace(System.err);
            }
            return generateUnsupportedPreview(inputFile);
        } else {
            // not a pdf
            return null;
        }

    }

    /**
     * Reads the whole file into memory before parsing; PDFFile numbers pages from 1, so getPage(1)
     * is the first page.
     */
    private Image generatePDFPreview(File inputFile, Dimension size) throws IOException {
        byte[] fileBytes = null;
        final Path path = inputFile.toPath();
        fileBytes = Files.readAllBytes(path);

        final ByteBuffer buffer = ByteBuffer.wrap(fileBytes);
        final PDFFile pdfFile = new PDFFile(buffer);
        final PDFPage page = pdfFile.getPage(1);

        // Renders at the page's own box size, so a 612 by 792 page becomes a 612 by 792 image
        // before scaling.
        final Rectangle rect = new Rectangle(0, 0,
                (int) page.getBBox().getWidth(),
                (int) page.getBBox().getHeight());
        // The two true flags ask for the background to be drawn and for the call to wait until
        // rendering is complete.
        final Image pdfImg = page.getImage(rect.width, rect.height, rect, null, true, true);
        Image preview = pdfImg;
        // resize pdf preview to the desired size
        final ImagePreviewGenerator imagePreviewGenerator = new ImagePreviewGenerator();
        // Scaling ignores aspect ratio, so the 612 by 792 image is stretched to exactly the
        // requested size, such as 150 by 150.
        preview = imagePreviewGenerator.generate(pdfImg, size);
        return preview;
    }

    private Image generateUnsupportedPreview(File inputFile) {
        return new VoidPreviewGenerator().generate(inputFile, null);
    }
}
