/*
 * Computes a preferred size for a text area so that short text stays on one line and longer text
 * grows taller rather than wider. The text is split into lines, and each line's pixel width is
 * measured, or estimated when no Graphics is available. If the area already has a usable size that
 * fits the wrapped lines, its width is kept. Otherwise, lines wider than a cap are folded again
 * and again, each fold adding one line of height, until width over height is at most 12. The
 * result is then clamped to 960 pixels wide.
 */
package com.pelnovia.awt;

import com.pelnovia.util.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextArea;

/**
 * Extends JTextArea to provide a smooth transition from a single line to
 * multiple wrapped lines in its preferred size.
 */
public class ResizingTextArea extends JTextArea {
    
    /**
     * A wrap overflow no larger than this fraction of the cap counts as a short tail; its width is
     * added back at the end instead of leaving it on a line of its own.
     */
    private final static double WRAP_PERCENT = 0.1;
    public final static int TAB_SIZE = 3;
    private final static double MAX_ASPECT_RATIO = 12;
    private final static int MAX_WIDTH = 960;

    final public static String NEWLINE = System.getProperty("line.separator", "\n");
    /**
     * Matches either the platform separator or a bare newline, so text with mixed line endings
     * splits the same way.
     */
    final public static String LINEEND_REGEX = NEWLINE + "|\n";
    
    /**
     * Fallback per-character width and the smallest width treated as laid out; it is also the
     * width given to empty lines.
     */
    private static final double MIN_CHAR_WIDTH = 10;
    private static final double MIN_LINE_HEIGHT = 16;
  
    @Override
    public Dimension getPreferredSize() {
      return calculatePreferredSize();
    }
      
    private Dimension calculatePreferredSize() {
        String text = getText();
        // Blank text keeps the default JTextArea size, and String.split drops trailing empty
        // strings, so trailing blank lines add no height.
        if(StringUtils.isBlank(text)) return super.getPreferredSize();
        String[] lines = text.split(LINEEND_REGEX);
        
        double[] lineWidths = new double[lines.length];
        
        Font font = getFont();
        FontMetrics fontMetrics = getFontMetrics(font);
        int fontHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();

        // Fills lineWidths as a side effect, so it must run before isCurrentSizeSufficient, which
        // reads those widths.
        Rectangle2D textRect = getInitialTextRect(font, lines, fontHeight, lineWidths);
        Dimension prefSize = isCurrentSizeSufficient(lineWidths, fontHeight);
        if(prefSize != null) return prefSize;
        
        // calculate the text wrapping
        double height = textRect.getHeight();
        double width = textRect.getWidth();
        double aspect = width / height;
        
        double orphanTail = 0.0;
        
        // For one 600 px line at font height 16, the first pass has cap 192; the line drops to 408
        // and the height becomes 32, giving aspect 12.75. The next pass has cap 384; the line
        // drops to 384 with a 24 px overflow, the height becomes 48 and the cap 576, so 24 is kept
        // as orphanTail. Aspect 8 ends the loop, and the result is 408 by 48.
        while(aspect > MAX_ASPECT_RATIO) {
            double currentCap = Math.min(height * MAX_ASPECT_RATIO, MAX_WIDTH);
            double maxWidth = 0;
            
            for(int i = 0; i < lineWidths.length; i++) {
                if(lineWidths[i] > currentCap) {
                    // check to see if this is an orphan - then we have to lengthen the
                    // text just a bit
                    double diff = lineWidths[i] - currentCap;
                    // Because lineWidths[i] - diff equals the cap, the line keeps the larger of
                    // the cap and its overflow, so an overflow longer than the cap is folded again
                    // on a later pass.
                    lineWidths[i] = Math.max(diff, lineWidths[i] - diff);
                    height += fontHeight;
                    currentCap = Math.min(height * MAX_ASPECT_RATIO, MAX_WIDTH);
                    if(diff <= (currentCap * WRAP_PERCENT))
                        orphanTail = Math.max(orphanTail, diff);
                }
                maxWidth = Math.max(lineWidths[i], maxWidth);
            }
            
            aspect = maxWidth / height;
            width = maxWidth;
        }
        // Reached when the text was already tall enough to skip the loop; each whole 960 px of
        // width becomes one extra line, so 2000 px adds two lines.
        if(width > MAX_WIDTH) {
            // we have more lines than we want in the pref dimension
            double extraLines = Math.floor(width/MAX_WIDTH);
            height += fontHeight * extraLines;
            width = MAX_WIDTH;
        }
        // The short tail is put back on the widest line only while that still stays under 960.
        if((width + orphanTail) < MAX_WIDTH) width += orphanTail;
        return new Dimension((int)width, (int)height);
    }
    
    /**
     * Returns the current width with a height of exactly the wrapped line count, or null when the
     * component is smaller than one character by one line or the lines need more height than it
     * has. For example, widths 250 and 90 in a 100 px wide area give 3 + 1 = 4 lines.
     */
    private Dimension isCurrentSizeSufficient(double[] lineWidths, int fontHeight) {
        Dimension currentSize = getSize();
        if(currentSize.getWidth() < MIN_CHAR_WIDTH || currentSize.getHeight() < MIN_LINE_HEIGHT) { return null; }
        // check to see if we need to expand it
        int lineCount = 0;
        for(double lineWidth : lineWidths) {
            lineCount += Math.ceil(lineWidth / currentSize.getWidth());
        }
        if((fontHeight * lineCount) <= currentSize.height) {
            // we can expand to the current pref size
            return new Dimension(currentSize.width, fontHeight * lineCount);
        }
        return null;
    }
    
    /**
     * Writes each line's width into lineWidths and returns the bounding size of the unwrapped
     * text.
     */
    private Rectangle2D getInitialTextRect(Font font, String[] lines, double lineHeight, double[] lineWidths) {
        Graphics graphics = getGraphics();
        // Without a Graphics there is no render context, so widths are estimated at 10 px per
        // character (at least 10) and 16 px per line.
        if(graphics == null) {
            double width = 0;
            int index = 0;
            for(String line : lines) {
                lineWidths[index] = line.length() * MIN_CHAR_WIDTH;
                lineWidths[index] = Math.max(lineWidths[index], MIN_CHAR_WIDTH);
                width = Math.max(lineWidths[index], width);
                index++;
            }
            return new Rectangle2D.Double(0, 0, width, index * MIN_LINE_HEIGHT);
        }

        FontRenderContext frc = ((Graphics2D) graphics).getFontRenderContext();
        double width = 0;
        double height = 0;
        int index = 0;
        for(String line : lines) {
            // TextLayout rejects an empty string, so empty lines get the minimum width and one
            // line of height.
            if(line.length() > 0) {
                TextLayout textLayout = new TextLayout(line, font, frc);
                double boundsWidth = textLayout.getBounds().getWidth();
                lineWidths[index] = boundsWidth;
                width = Math.max(boundsWidth, width);
                height += Math.max(textLayout.getBounds().getHeight(), lineHeight);
            } else {
                lineWidths[index] = MIN_CHAR_WIDTH;
                height += lineHeight;
            }
            index++;
        }
        return new Rectangle2D.Double(0, 0, width, Math.max(height, lineHeight));
    }
}
