package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

/**
 * For printing a Report to a printer.
 */
public class ReportPrinter implements MDPrintable {
	public static final String TEST_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private PelnoviaGUI mdGUI;
	private MDColors colors;
	
	private Report report;
	private ReportFonts fonts = null;

	private double normalHeaderHeight = 0;

	// how many lines on first page that includes title
	private int numLinesTitlePage = 5;
	// how many lines on a page when it is not the first page
	private int numLinesNormalPage = 5;
	// the number of pages that the report will require to print
	private int numPages = 1;

	// the height of each line
	private int lineHeight = 10;
	// the height of the title
	private int titleHeight = 10;
	// height of the subtitle
	private int subtitleHeight = 10;
	// height of the footer
	private int footerHeight = 10;

	// the actual printed width of the columns
	private int[] columnWidths = null;

	// the number of pixels spacing between the columns in the reports
	private int COLUMN_SPACING = 22;

	// the background colors of the rows
	private Color color1 = new Color(255, 255, 255);
	private Color color2 = new Color(245, 245, 245);

	// whether or not the calculation has been done yet
	private boolean infoCalculated = false;

	// whether or not we are using landscape mode
	private final boolean _isLandscape;

	// the number of rows used by the text for the header row
	private int headerRows = 1;

	// the scale applied to the output so that it fits the page width
	private double scale = 1;

	// the total width of all the columns
	private double totalColumnWidth;

	// the largest width a column's text may claim when sizing the columns
	private static final int MAX_COLUMN_TEXT_WIDTH = 300;

	/**
	 * Constructor.
	 * 
	 * @param mdGUI The GUI
	 * @param report The report we are printing
	 * @param isLandscape Whether or not to print in landscape mode
	 */
	public ReportPrinter(PelnoviaGUI mdGUI, Report report, boolean isLandscape) {
		this.mdGUI = mdGUI;
		this.report = report;
		this.colors = mdGUI.getColors();
		_isLandscape = isLandscape;
	}

	public String getTitle() {
		return report.getTitle();
	}

	public boolean usesWholePage() {
		return false;
	}

	public boolean isLandscape() {
		return _isLandscape;
	}

	/**
	 * The key for the print settings of reports.
	 */
	public String getSettingsKey() {
		return "reports";
	}

	public boolean printPage(Graphics2D g2d, int pageIndex, double imgWidth, double imgHeight, int resolution) {
		if (imgWidth <= 0 || imgHeight <= 0)
			return false;
	
		int leftX = 0;
		int currentY = 0;
	
	// TURN ON ANTI-ALIASING FOR NICE FONTS
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	// store some info on the current properties of the graphics context
		AffineTransform oldTrans = g2d.getTransform();
		Shape oldClip = g2d.getClip();
		
	// store font info based on what the sizing is for this page
		calculateInfo(g2d, imgHeight, imgWidth);
		
		// Drawing happens in the scaled space, so page bounds are divided by the scale; at scale
		// 0.5 a 600 wide page offers 1200 units for the layout.
		int imgWidthInt = (int)Math.floor(imgWidth/scale);
		int imgHeightInt = (int)Math.floor(imgHeight/scale);
	
	// set the starting color to black
		g2d.setColor(Color.black);
		
	// figure out which lines to print
		boolean isTitlePage = true;
		int currentReportItem = 0;
		int totalReportLines = report.getRowCount();
		int totalReportColumns = report.getColumnCount();
		int maxLinesOnPage;
		if (pageIndex <= 0) {
		// the first page
			isTitlePage = true;
			currentReportItem = 0;
			maxLinesOnPage = numLinesTitlePage;
		} else {
		// every page after the first
			isTitlePage = false;
			// Page 0 holds numLinesTitlePage rows and every later page numLinesNormalPage, so page
			// N starts at numLinesTitlePage + (N-1)*numLinesNormalPage; with 40 and 45 rows per
			// page, page 3 starts at row 130.
			currentReportItem += numLinesTitlePage;
			
		// increment for each page
			int pageNum = pageIndex;
			while (pageNum > 1) {
				currentReportItem += numLinesNormalPage;
				pageNum--;
			}
			// A page index that starts at or past the last row prints nothing and returns false,
			// which tells the print loop that no such page exists.
			if (currentReportItem >= totalReportLines) {
			// abort if we are past the end of the report
				return false;
			}
			maxLinesOnPage = numLinesNormalPage;
		}
	
	// set the scale, if any
		setOutputScale(g2d, (int)Math.ceil(imgWidth));
		
	// draw title text, if any
		if (isTitlePage) {
			currentY = drawTitleAndSubtitle(g2d, leftX, currentY, imgWidthInt);
		}
		
	// draw column headers
		currentY = drawReportColumnHeaders(g2d, leftX, currentY, imgWidthInt);
	
	// draw the rows of the report
		currentReportItem = drawReportRows(g2d, leftX, currentY, imgWidthInt, currentReportItem, 
				maxLinesOnPage, totalReportLines, totalReportColumns);
		
	// draw footer text, if any
		drawPageFooterText(g2d, leftX, imgWidthInt, imgHeightInt, pageIndex);
		
	// reset old clipping region and transform
		g2d.setTransform(oldTrans);
		g2d.setClip(oldClip);
		
		// Returns true while rows remain after this page, so the caller keeps asking for the next
		// page index.
		return (currentReportItem < report.getRowCount());
	}

	/**
	 * Apply the scaling for the print output, or center the output when it is not scaled.
	 * 
	 * @param g2d the object we are drawing to
	 * @param imgWidth the width of the image that is being printed
	 */
	private void setOutputScale(Graphics2D g2d, int imgWidth) {
		// Scaling and centering are exclusive: a scaled table already fills the page width, so
		// only an unscaled one is shifted right by half the unused width.
		if (scale != 1) {
			g2d.scale(scale, scale);
			return;
		}

		// center the item if it not being scaled
		double w = totalColumnWidth;
		// With a page 600 wide and columns totalling 400, the table is moved 100 to the right;
		// when the columns are wider the shift is negative, but then the scale is below 1 and this
		// line is not reached.
		int diff = (int)Math.floor((imgWidth - w)/2);
		g2d.translate(diff, 0);
	}

	/**
	 * Draw the title and the subtitle to the graphics display.
	 * 
	 * @param g2d the object we are drawing to
	 * @param leftX print the text starting at this val
	 * @param currentY print the text starting at this val
	 * @param imgWidth the width of the image
	 * 
	 * @return the new Y location to use next
	 */
	private int drawTitleAndSubtitle(Graphics2D g2d, int leftX, int currentY, double imgWidth) {
		
		LineMetrics lm = fonts.getPrintTitleFont().getLineMetrics(TEST_STRING, g2d.getFontRenderContext());
		g2d.setFont(fonts.getPrintTitleFont());
		FontMetrics fm = g2d.getFontMetrics();
		// The baseline sits 1.3 line heights down, which leaves a gap above the title; the text is
		// drawn one descent plus one unit above that line.
		currentY = (int)(currentY + lm.getHeight()*1.3);
		
	// draw the title text
		String title = report.getTitle();
		if (title != null && title.length() > 0) {
			g2d.drawString(title, leftX+(int)(imgWidth/2-fm.stringWidth(title)/(int)(2)), currentY - lm.getDescent() - 1);
		}
		
	// draw some subtitle
		String date = report.getSubTitle();
		if (date != null && date.length() > 0) {
			Font subtitleFont = fonts.getSubtitleFont();
			g2d.setFont(subtitleFont);
			lm = subtitleFont.getLineMetrics(TEST_STRING, g2d.getFontRenderContext());
			fm = g2d.getFontMetrics();
			currentY = (int)(currentY+lm.getHeight());
			g2d.drawString(date, leftX+(int)(imgWidth/2-fm.stringWidth(date)/(int)(2)), currentY - lm.getDescent() - 1);
		}
		
		return currentY;
	}

	/**
	 * To draw the column headers of the report.
	 * 
	 * @param g2d the object we are drawing to
	 * @param leftX print the text starting at this val
	 * @param currentY print the text starting at this val
	 * @param imgWidth the width of the image
	 * 
	 * @return the new Y location to use next
	 */
	private int drawReportColumnHeaders(Graphics2D g2d, int leftX, int currentY, double imgWidth) {
	// START DRAWING TEXT
		Font f = fonts.getHeaderFont();
		g2d.setFont(f);
		FontMetrics fm = g2d.getFontMetrics();
		LineMetrics lm = f.getLineMetrics(TEST_STRING, g2d.getFontRenderContext());
		int fontHeight = Math.round(lm.getHeight());
		// The header band is reserved first and its rows are then filled from the bottom up, so
		// single-line headers share a common baseline with the bottom row of multi-line ones.
		currentY = (int)(currentY+normalHeaderHeight);
		
		int headerHeight = (int)(normalHeaderHeight);
		g2d.setClip(leftX, currentY-headerHeight, (int)imgWidth, headerHeight);
		g2d.setColor(Color.lightGray);

		// REVERSE AND DO THE HEADER ROWS

		int tempY = currentY;
		// Header row i of a column is its i-th newline-separated part; columns with fewer parts
		// leave the upper rows blank.
		for (int headRow = headerRows-1; headRow >= 0; headRow--) {
			int currentX = leftX;
			for (int currColumn = 0; currColumn < report.getColumnCount(); currColumn++) {
				String columnName = report.getColumnName(currColumn);
				String[] names = columnName.split("\n");
				// Clipping to the column keeps a long header from spilling into the next column.
				g2d.setClip(currentX, tempY-fontHeight, columnWidths[currColumn], fontHeight);
				if (headRow < names.length) {
					if (!StringUtils.isBlank(names[headRow])) {
						g2d.setColor(Color.black);
						g2d.drawString(names[headRow], currentX+columnWidths[currColumn]/2-fm.stringWidth(names[headRow])/2, tempY - lm.getDescent() - 1);
					}
				}
				
				currentX += columnWidths[currColumn];
			}
			
			tempY -= fontHeight;
		}
		
		return currentY;
	}
	
	/**
	 * To draw the rows of the report.
	 * 
	 * @param g2d the object we are drawing to
	 * @param leftX print the text starting at this val
	 * @param startY print the text starting at this val
	 * @param imgWidth the width of the image
	 * @param currentReportItem the current report item we are processing
	 * @param maxLines the max lines on this page
	 * @param totalReportLines the total lines in the report
	 * @param totalReportColumns the total cols in the report
	 * 
	 * @return the new currentReportItem to use next
	 */ 
	private int drawReportRows(Graphics2D g2d, int leftX, int startY, double imgWidth, int currentReportItem, 
			int maxLines, int totalReportLines, int totalReportColumns) {
		
		int currentY = startY;
		int lineNum = 0;
		
		// set the font to use
		g2d.setFont(fonts.getNormalFont());
		LineMetrics lm = fonts.getNormalFont().getLineMetrics(TEST_STRING, g2d.getFontRenderContext());
		int descent = Math.round(lm.getDescent() + 1);

		// draw each of the lines
		while (lineNum < maxLines && currentReportItem < totalReportLines) {
			currentY += lineHeight;
			int currentX = leftX;
			
			RecordRow r = report.getRow(currentReportItem);
			if (r == null) {
				continue;
			}
			
	    // clip the drawing
	    	g2d.setClip(currentX, currentY-lineHeight, (int)imgWidth, lineHeight);

	    // set the background of the grid
	    	g2d.setColor(((lineNum % 2) == 0) ? color1 : color2);
	    	g2d.fillRect(currentX, currentY-lineHeight, (int)totalColumnWidth, lineHeight);

	    // draw each of the columns
	    	for (int c = 0; c < totalReportColumns; c++) {
			// get the item
				String value = r.getLabel(c);

			// clip the drawing
		    	g2d.setClip(currentX, currentY-lineHeight, columnWidths[c], lineHeight);

		    // only do something for a non-null, non-empty string
				if (value != null && value.length() > 0) {
					
				// apply the subtotal (1) or total (2) line
					if (r.getTotal(c) == 1) {
						g2d.setColor(Color.gray);
						g2d.drawLine(currentX, currentY-lineHeight+1, currentX+columnWidths[c], currentY-lineHeight+1);
					} else if (r.getTotal(c) == 2) {
						g2d.setColor(Color.black);
						g2d.drawLine(currentX, currentY-lineHeight+1, currentX+columnWidths[c], currentY-lineHeight+1);
					}
					
					switch (r.getStyle(c)) {
					case 2: // bold
						g2d.setFont(fonts.getBoldFont());
						break;
					case 4: // italic
						g2d.setFont(fonts.getItalicFont());
						break;
					default:
						g2d.setFont(fonts.getNormalFont());
						break;
					}
					
					switch (r.getColor(c)) {
					case 2: // negative
						g2d.setColor(colors.negativeBalFG);
						break;
					case 4: // positive
						g2d.setColor(colors.positiveBalFG);
						break;
					case 5: // gray
						g2d.setColor(Color.gray);
						break;
					default:
						g2d.setColor(Color.black);
						break;
					}

				// start drawing the text
					FontMetrics fm = g2d.getFontMetrics();
					switch (r.getAlignment(c)) {
					case 2: // right
						// Right-aligned text keeps half the column spacing clear at the right
						// edge, matching the left padding used in the default case.
						g2d.drawString(value, currentX + columnWidths[c] - fm.stringWidth(value) - COLUMN_SPACING/2, currentY - descent);
						break;
					case 4: // center
						g2d.drawString(value, currentX + (columnWidths[c] - fm.stringWidth(value))/2, currentY - descent);
						break;
					default:
						g2d.drawString(value, currentX + COLUMN_SPACING/2, currentY-descent);
						break;
					}
				}
				
				// don't forget to reset the color
				g2d.setColor(Color.black);
			// increment the column by this much for the next one
				currentX += columnWidths[c];
			} // END of drawing the columns of the report
			
		// increment the vars
			currentReportItem++;
			lineNum++;
		}
		
		return currentReportItem;
	}
	
	/**
	 * To draw some text in the footer of the report.
	 * 
	 * @param g2d the object we are drawing to
	 * @param leftX print the text starting at this val
	 * @param imgWidth the width of the image
	 * @param imgHeight the height of the image
	 * @param pageIndex the page number
	 */
	private void drawPageFooterText(Graphics2D g2d, int leftX, double imgWidth, double imgHeight, int pageIndex) {
		Font f = fonts.getNormalFont();
		LineMetrics lm = f.getLineMetrics(TEST_STRING, g2d.getFontRenderContext());
		
	// draw some footer text
		String pageStr = mdGUI.getStr("report_page_footer");
		pageStr = StringUtils.replaceAll(pageStr, "{pagenum}", String.valueOf(pageIndex+1));
		pageStr = StringUtils.replaceAll(pageStr, "{numpages}", String.valueOf(numPages));
		
		g2d.setFont(fonts.getNormalFont());
		g2d.setColor(Color.black);
		// The footer is clipped to one normal line at the bottom of the page, so only its first
		// line is visible.
		g2d.setClip(leftX, (int)(imgHeight-lm.getHeight()), (int)imgWidth, Math.round(lm.getHeight()));
		g2d.drawString(pageStr, leftX, (int)(imgHeight - lm.getDescent()));
	}
	
	/**
	 * From the image space available for a page, will calculate:
	 * 
	 *   - the number of rows in the table for each page of printing
	 *   - the total number of pages that will be printed
	 *   - the column widths
	 *   
	 * The columns are set to the width that matches the length of the text in that
	 * column, limited by the report's maximum column width if one is set.
	 * 
	 * @param g2d the object we are drawing to
	 * @param imgHght the image height
	 * @param imgWdth the image width
	 */
	private synchronized void calculateInfo(Graphics2D g2d, double imgHght, double imgWdth) {
		// Guards the one-time layout; synchronized stops two print threads from computing it
		// together.
		if (infoCalculated)
			return;
		
	// fonts with current attributes
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		fonts = ReportFonts.getPrintingFonts(prefs);
		FontMetrics fm = g2d.getFontMetrics(fonts.getNormalFont());
		
		totalColumnWidth = 0;
		int numColumns = report.getColumnCount();
		int numRows = report.getRowCount();
		columnWidths = new int[numColumns];
		int[] maxActualWidths = new int[numColumns];
		
		for (int i = 0; i < numColumns; i++) {
			// Every column is at least as wide as its header text plus the spacing, and that width
			// is not capped.
			maxActualWidths[i] = fm.stringWidth(report.getColumnName(i)) + COLUMN_SPACING;
		}
		
	// check for the actual width in the column data
		report.getTotalWeight();
		for (int i = 0; i < numRows; i++) {
			RecordRow r = report.getRow(i);
			for (int j = 0; j < numColumns; j++) {
				String label = r.getLabel(j);
				int strWidth = fm.stringWidth(label == null ? "" : label) + COLUMN_SPACING;
				
			// don't make it too big
				strWidth = Math.min(MAX_COLUMN_TEXT_WIDTH, strWidth);
				if (strWidth > maxActualWidths[j]) {
					maxActualWidths[j] = strWidth;
				}
			}
		}
		
	// must conform to max width if set
		for (int i = 0; i < numColumns; i++) {
			int maxColWidth = report.getMaxColumnWidth(i);
			// A positive report maximum caps the measured width; zero or less means no cap.
			columnWidths[i] = maxColWidth > 0
						? Math.min(maxColWidth, maxActualWidths[i])
							: maxActualWidths[i];
			totalColumnWidth += columnWidths[i];
		}
		
	// check if we have to compress the dimensions in order to get the drawing to fit
		scale = 1;
		if (totalColumnWidth > imgWdth) {
			// Scale below 1 shrinks the whole table to fit; columns totalling 1000 on a 750 wide
			// page give 0.75.
			scale = imgWdth/totalColumnWidth;
		}
		
	// validate the sizes of all the fonts
		mdGUI.calculateFontScale(g2d);
		// Fonts are fetched again after calculateFontScale, so they reflect the scale it found for
		// this graphics context.
		fonts = ReportFonts.getPrintingFonts(prefs);
		
	// set the output scale
		AffineTransform oldTrans = g2d.getTransform();
		setOutputScale(g2d, (int)Math.ceil(imgWdth));

		// Height is taken in the scaled space, like the width, so more rows fit on each page when
		// the table is shrunk.
		imgHght = (int)Math.floor(imgHght/scale);
		
	// set the size of the header font in order to fit the header
		scaleHeaderFont(g2d);
		
		// the height of a normal row
		FontRenderContext frc = g2d.getFontRenderContext();
		LineMetrics lm = fonts.getNormalFont().getLineMetrics(TEST_STRING, frc);
		final double scaleSlightly = 1.3;
		lineHeight = (int)Math.round(lm.getHeight()*scaleSlightly);	
		
	// figure out how much room is available for regular rows and first page
		double titleHeaderHeight = fonts.getPrintTitleFont().getLineMetrics(TEST_STRING, frc).getHeight()*scaleSlightly;
		
		String subtitle = report.getSubTitle();
		if (!StringUtils.isBlank(subtitle))
			titleHeaderHeight += fonts.getSubtitleFont().getLineMetrics(TEST_STRING, frc).getHeight()*scaleSlightly;
		
		int headerRowHeight = (int)Math.round(fonts.getHeaderFont().getLineMetrics(TEST_STRING, frc).getHeight()*scaleSlightly);
		titleHeaderHeight += headerRowHeight * 1.5;
		double footerHeight = lineHeight;
		normalHeaderHeight = headerRows * headerRowHeight + 2;

	// figure out how many lines we can afford per page
		numLinesTitlePage = Math.max(5, (int)Math.floor((imgHght - titleHeaderHeight - footerHeight)/lineHeight));
		numLinesNormalPage = Math.max(5, (int)Math.floor((imgHght - normalHeaderHeight - footerHeight)/lineHeight));
		numRows = report.getRowCount();
		
	// remove the number of lines used by the first page
		numRows -= numLinesTitlePage;
	// set the total number of pages in this report		
		while (numRows > 0) {
			// numPages starts at 1 for the title page and gains one page for each remaining block
			// of up to numLinesNormalPage rows.
			numPages++;
			numRows -= numLinesNormalPage;
		}
		
		// Only the measuring pass used the transform; restoring it lets printPage apply the scale
		// again itself.
		g2d.setTransform(oldTrans);

		infoCalculated = true;
	}
	
	/**
	 * Scale the header font down as needed so it fits within the column header.
	 * 
	 * @param g2d the graphics object to use
	 */
	private void scaleHeaderFont(Graphics2D g2d) {
	// potentially resize the header font size so it fits within the table
		Font headerFont = fonts.getHeaderFont();
		float headerFontSize = headerFont.getSize();
		boolean update = false;
		FontMetrics fm = g2d.getFontMetrics(headerFont);
		
		for (int c = 0; c < columnWidths.length; c++) {
			String columnName = report.getColumnName(c);
			
			if (StringUtils.isBlank(columnName))
				continue;
			
			String[] names = columnName.split("\n");
			// headerRows only grows, to the largest line count of any header, and so sets the
			// height of the header band.
			headerRows = Math.max(headerRows, names.length);
			
			for (String colName : names) {
				if (StringUtils.isBlank(colName))
					continue;
				
			// get the tightest width from all the header columns
				while (fm.stringWidth(colName) > columnWidths[c] && headerFontSize > 5) {
					// change the font size for the report header
					headerFontSize -= .5;
					headerFont = headerFont.deriveFont(headerFontSize);
					fm = g2d.getFontMetrics(headerFont);
					update = true;
				}
			}
		}
		
	// set the new header font size now
		if (update) {
			// A single shrunken size serves every header, so all columns share the size chosen for
			// the tightest one.
			fonts.updateHeaderFontSize(headerFontSize);
		}
	}
}
