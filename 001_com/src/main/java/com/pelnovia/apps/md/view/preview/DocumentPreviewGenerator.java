/*
 * Builds a preview image for a file but renders only PDFs. The file's extension is mapped to a
 * media type. For a PDF, the whole file is read into memory, its first page is rendered at its own
 * bounding-box size, and ImagePreviewGenerator scales that image to the requested size. A missing
 * size falls back to 150 by 150, an IOException yields the VoidPreviewGenerator placeholder, and
 * any other type gets null.
 */
package com.pelnovia.apps.md.view.preview;

import com.zaltaria.pelnovia.model.MediaType;
import com.zaltaria.util.StringUtils;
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

    private static final Dimension defaultPDFSize = new Dimension(150, 150);

    @Override
    public Image generate(final File inputFile,
                          Dimension previewSize) {
        String extension = StringUtils.getExtensionFromFilename(inputFile.getName());
        MediaType mt = MediaType.withExtension(extension);

        // Every non-PDF type skips to the final return null, so callers must cope with a null
        // image.
        if(mt.equals(MediaType.DOCUMENT_PDF)) {
            Image preview = null;
            try {
                if(previewSize == null) {
                    previewSize = defaultPDFSize;
                }
                preview = generatePDFPreview(inputFile, previewSize);
                return preview;
            } catch(IOException e) {
                System.err.println("Couldn't generate pdf preview");
                e.printStackTrace(System.err);
                return generateUnsupportedPreview(inputFile);
            }
        }
        return null;
    }

    private Image generatePDFPreview(File inputFile, Dimension size) throws IOException {
        byte[] fileBytes = null;
        Path path = inputFile.toPath();
        fileBytes = Files.readAllBytes(path);
            //use PDFFile and PDFPage from pdfrenderer
            ByteBuffer buffer = ByteBuffer.wrap(fileBytes);
            PDFFile pdfFile = new PDFFile(buffer);
            PDFPage page = pdfFile.getPage(1);
            // The bounding-box sizes are floating point and are truncated to whole pixels, so
            // 612.9 becomes 612.
            Rectangle rect = new Rectangle(0,0,
                    (int) page.getBBox().getWidth(),
                    (int) page.getBBox().getHeight());
            Image preview = page.getImage(rect.width,rect.height,rect,null,true,true);
            ImagePreviewGenerator imagePreviewGenerator = new ImagePreviewGenerator();
            preview = imagePreviewGenerator.generate(preview, size);
        return preview;
    }

    private Image generateUnsupportedPreview(File inputFile) {
        return new VoidPreviewGenerator().generate(inputFile, null);
    }
}
