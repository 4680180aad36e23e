/*
 * Renders a Report as an HTML table in a read-only, scrolling editor pane, under a header of two
 * editable, centered fields for the title and subtitle. setReport copies the title and subtitle
 * into those fields, builds the page with stringFromReport, sets it as the pane's text and then
 * scrolls to the top. stringFromReport relies on htmlify to escape cell text and on
 * urlForReferencedObject to turn a row's reference into a link. Edits to the header fields are
 * written back into the current report through a shared document listener. Clicked links are
 * passed to the main application's showURL, and preference changes refresh the fonts in
 * reportFonts, which stringFromReport reads.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;

/**
 * A viewer for HTML reports that displays them in an embedded, scrolling JEditorPane.
 */
public class HTMLReportViewer extends JPanel implements PreferencesListener {
  private PelnoviaGUI mdGUI;
  private MDColors colors;
  private JTextField titleLabel;
  private JTextField dateLabel;
  private JEditorPane reportPane;
  private JScrollPane scrollPane;
  private Report report;
  private ReportFonts reportFonts;
  private boolean _isLandscape = false;

  /**
   * Constructs a new HTMLReportViewer default instance
   *
   * @param mdGUI the Pelnovia GUI
   */
  public HTMLReportViewer(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.colors = mdGUI.getColors();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    prefs.addListener(this);

    setBackground(colors.defaultBackground);
    // Gives report a non-null value before any setReport call, so the field listener and getReport
    // always have an object to work with.
    this.report = new Report(new String[] {""});

    // Create the JEditorPane for HTML rendering
    reportPane = new JEditorPane("text/html", "");
    reportPane.setBackground(colors.defaultBackground);
    reportPane.setEditable(false); // Make it read-only
    // Link activations in the rendered table are routed to handleLinkClick.
    reportPane.addHyperlinkListener(this::handleLinkClick); // Handle hyperlinks

    JPanel headerPanel = new JPanel(new GridBagLayout());
    headerPanel.setBackground(colors.headerBG);

    // Create a JScrollPane to wrap the JEditorPane
    scrollPane = new JScrollPane(reportPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBackground(colors.defaultBackground);
    scrollPane.setBorder(BorderFactory.createEmptyBorder()); // Remove the scroll pane border

    // The header sits in row 0 and takes only its preferred height; the scroll pane in row 1 gets
    // all of the extra vertical space (wxy 1,1).
    this.add(headerPanel, GridC.getc(0, 0).wx(1).fillboth());
    this.add(scrollPane, GridC.getc(0, 1).wxy(1, 1).colspan(2).fillboth());

    // Both insertUpdate and removeUpdate copy the whole text of whichever field changed into the
    // report's title or subtitle. changedUpdate does nothing because attribute changes do not
    // alter the plain text. The fields are looked up through this when an event arrives, so it
    // does not matter that they are created after the listener.
    DocumentListener fieldListener = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        if (e.getDocument() == titleLabel.getDocument()) {
          report.setTitle(titleLabel.getText());
        } else if (e.getDocument() == dateLabel.getDocument()) {
          report.setSubTitle(dateLabel.getText());
        }
      }

      public void changedUpdate(DocumentEvent e) {
      }

      public void removeUpdate(DocumentEvent e) {
        if (e.getDocument() == titleLabel.getDocument()) {
          report.setTitle(titleLabel.getText());
        } else if (e.getDocument() == dateLabel.getDocument()) {
          report.setSubTitle(dateLabel.getText());
        }
      }
    };

    titleLabel = new JTextField("");
    titleLabel.setBorder(null);
    titleLabel.setOpaque(false);
    titleLabel.setHorizontalAlignment(JTextField.CENTER);
    titleLabel.setBackground(null);
    dateLabel = new JTextField("");
    dateLabel.setBorder(null);
    dateLabel.setOpaque(false);
    dateLabel.setHorizontalAlignment(JTextField.CENTER);
    dateLabel.setBackground(null);

    // This must run after both fields exist, because updateFonts sets their fonts. It also fills
    // reportFonts, which stringFromReport dereferences.
    preferencesUpdated();

    headerPanel.add(titleLabel, GridC.getc(0, 0).wx(1).fillx().insets(6, 10, 0, 10));
    headerPanel.add(dateLabel, GridC.getc(0, 1).wx(1).fillx().insets(4, 10, 10, 10));

    // The listeners are attached last, so creating the fields and setting their fonts fire nothing
    // into the placeholder report.
    titleLabel.getDocument().addDocumentListener(fieldListener);
    dateLabel.getDocument().addDocumentListener(fieldListener);
  }

  /**
   * Only ACTIVATED events (clicks) are handled; hover enter and exit are ignored. If Swing could
   * not build a java.net.URL from the href, getURL is null and the raw href text from
   * getDescription is passed on instead.
   */
  private void handleLinkClick(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // Handle the hyperlink click
      URL url = e.getURL();
      String urlStr = url == null ? e.getDescription() : url.toString();
      mdGUI.getMain().showURL(urlStr);
    }
  }

  /**
   * Set the report rendered in this viewer.
   *
   * @param report the Report to show
   */
  public void setReport(Report report) {
    // The new report is assigned before the fields change, so the document events fired by setText
    // write the same title and subtitle back into this report, not the previous one.
    this.report = report;
    titleLabel.setText(report.getTitle());
    dateLabel.setText(report.getSubTitle());

    // Generate HTML content from the report
    String reportHTML = stringFromReport();

    // Update the JEditorPane with the generated HTML
    reportPane.setContentType("text/html");
    reportPane.setText(reportHTML);

    // Scroll to the top of the document after rendering
    SwingUtilities.invokeLater(() -> reportPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10)));
  }

  /**
   * Get a simple representation as HTML string
   *
   * @return a very simple HTML rendering for this report
   */
  private String stringFromReport() {
    // Builds a complete HTML page: a CSS block, a header row of column names, then one table row
    // per report row with alternating backgrounds. Each cell carries its alignment, an optional
    // top rule, a colour, optional bold and an optional link.
    StringBuilder sb = new StringBuilder();
    String fgColor = AwtUtil.hexStringForColor(colors.defaultTextForeground);
    String bgColor = AwtUtil.hexStringForColor(colors.defaultBackground);

    sb.append("<html><head>\n");
    sb.append("   <meta name=\"GENERATOR\" CONTENT=\"Pelnovia\">\n");
    sb.append("   <title>Pelnovia Report</title>\n");
    sb.append("<style type=\"text/css\">\n");
    sb.append("  body {\n");
    sb.append("    background-color: #").append(bgColor).append(";\n");
    sb.append("    color: #").append(fgColor).append(";\n");
    sb.append("    padding: 0pt 0pt;");
    sb.append("    border: 0px solid black;\n");
    sb.append("    font-family: sans-serif;\n");
    // For example, a 12pt normal font gives 10.8, which Math.round turns into an 11pt body font.
    sb.append("    font-size: " + Math.round(reportFonts.getNormalFont().getSize2D() * 0.9) + "pt;\n"); // 90% of the normal report font size
    sb.append("    margin: 0px;\n");
    sb.append("  }\n");
    sb.append("  table {\n");
    sb.append("    padding: 0px 0px;\n");
    sb.append("    border: 0px solid black;\n");
    sb.append("    margin: 0px;\n");
    sb.append("  }\n");
    sb.append("  tr {\n");
    sb.append("    padding: 0px 0px;\n");
    sb.append("    border: 0px solid black;\n");
    sb.append("    margin: 0px;\n");
    sb.append("  }\n");
    sb.append("  th {\n");
    sb.append("    padding: 4px 8px;\n");
    sb.append("    border: 0px solid black;\n");
    sb.append("    position: sticky;\n"); // keep the header always visible when scrolling
    sb.append("    top: 0;");
    sb.append("    margin: 0px;\n");
    sb.append("  }\n");
    sb.append("  td {\n");
    sb.append("    padding: 4px 8px;\n");
    sb.append("    border: 0px solid black;\n");
    sb.append("    margin: 0px;\n");
    sb.append("  }\n");
    sb.append("  a {\n");
    sb.append("    text-decoration: none;\n");
    sb.append("    color: #").append(fgColor).append(";\n");
    sb.append("  }\n");
    sb.append("</style>\n");
    sb.append("</head>\n");
    sb.append("<body>");
    sb.append("<table width=\"100%\" cellspacing=\"0\" border=\"0\">");
    sb.append("<tr border=\"0\">\n");
    for (int i = 0; i < report.getColumnCount(); i++) {
      sb.append(" <th bgcolor=\"#").append(AwtUtil.hexStringForColor(colors.headerBG)).append("\" ");
      sb.append(" border=\"0\" align=\"CENTER\">").append(htmlify(report.getColumnName(i))).append("</th>\n");
    }
    sb.append(" </tr>\n");
    // output each row in the report
    for (int r = 0; r < report.getRowCount(); r++) {
      // Rows alternate starting at registerBG1: row 0 uses registerBG1, row 1 registerBG2, row 2
      // registerBG1 again.
      sb.append(" <tr bgcolor=\"#").append(AwtUtil.hexStringForColor(r % 2 == 0 ? colors.registerBG1 : colors.registerBG2)).append("\">");
      RecordRow row = report.getRow(r);
      for (int c = 0; c < report.getColumnCount(); c++) {

        String sval = row.getLabel(c);
        // The reference belongs to the row, not the cell, so every cell in a row links to the same
        // target. A null result means no link.
        String referenceURL = urlForReferencedObject(row.getReference());
        String styleAttribute = "";
        String alignment;
        // Alignment code 2 maps to RIGHT and 4 to CENTER; every other value falls back to LEFT.
        switch (row.getAlignment(c)) {
          case 2:
            alignment = "RIGHT";
            break;
          case 4:
            alignment = "CENTER";
            break;
          default:
            alignment = "LEFT";
        }
        // Total code 1 draws a 0.5pt rule above the cell and 2 draws a 1pt rule; any other value
        // adds no style attribute.
        switch (row.getTotal(c)) {
          case 1:
            styleAttribute = " style='border-top: 0.5pt black solid;'";
            break;
          case 2:
            styleAttribute = " style='border-top: 1pt black solid;'";
            break;
          default:
            break;
        }
        String color;
        // Colour code 2 selects the red report colour and 4 the blue one; anything else uses the
        // default text foreground.
        switch (row.getColor(c)) {
          case 2:
            color = AwtUtil.hexStringForColor(colors.reportRedFG);
            break;
          case 4:
            color = AwtUtil.hexStringForColor(colors.reportBlueFG);
            break;

          default:
            color = AwtUtil.hexStringForColor(colors.defaultTextForeground);
            break;
        }

          sb.append("  <td").append(styleAttribute).append(" align=\"").append(alignment).append("\">");
        if (color != null) {
          sb.append("<font color=\"#").append(color).append("\">");
        }
        boolean bold = row.getStyle(c) == 2;

        if (bold) {
          sb.append("<b>");
        }
        // Tags open in the order font, b, a and close in the reverse order, so the markup stays
        // properly nested.
        if (referenceURL != null) {
          sb.append("<a href=\"").append(referenceURL).append("\">");
        }
        sb.append(htmlify(sval));
        if (referenceURL != null) {
          sb.append("</a>");
        }

        if (bold) {
          sb.append("</b>");
        }
        if (color != null){
          sb.append("</font>");
        }
        sb.append("</td>\n");
      }
      sb.append(" </tr>\n");
    }
    sb.append("</table>");
    sb.append("</body>");

    sb.append("</html>");
    return sb.toString();
  }

  /**
   * A null reference yields null, so the cell gets no link, and a String is used as the URL
   * unchanged. A SplitTxn is swapped for its parent transaction, so the link targets the whole
   * transaction. Syncable items become a "showobj" URL whose id is the item's UUID; any other
   * object falls back to its toString().
   */
  private String urlForReferencedObject(Object reference) {
    if (reference == null) {
      return null;
    }
    if (reference instanceof String) {
      return (String) reference; // basic URL string
    }
    if (reference instanceof SplitTxn) {
      reference = ((SplitTxn) reference).getParentTxn();
    }

    if (reference instanceof PelnoviaSyncableItem) {
      String refID = ((PelnoviaSyncableItem) reference).getUUID();
      return URLUtil.getPelnoviaURL("showobj", Map.of("id", refID));
    } else {
      return reference.toString(); // default to a string
    }
  }

  public Report getReport() {
    return report;
  }

  public boolean isLandscape() {
    return _isLandscape;
  }

  public void setLandscape(boolean isLandscape) {
    this._isLandscape = isLandscape;
  }

  /**
   * Updates fonts accordingly.
   */
  public void preferencesUpdated() {
    // validate() re-lays out the header after its fonts change. The HTML already in the pane is
    // not rebuilt here, so a new body font size appears only at the next setReport.
    updateFonts();
    validate();
  }

  private void updateFonts() {
    reportFonts = ReportFonts.getScreenFonts();

    dateLabel.setFont(reportFonts.getSubtitleFont());
    titleLabel.setFont(reportFonts.getTitleFont());
  }

  /**
   * Update a "raw" string to allow it to appear within HTML output while making it look the
   * same in common browsers
   * @param str a plain-text string
   * @return HTML escaped string
   */
  private String htmlify(String str) {
    // Blank or whitespace-only text becomes a single non-breaking space, so the table cell keeps
    // its height.
    if (str.trim().length() <= 0) {
      return "&nbsp;";
    }
    StringBuilder sb = new StringBuilder(str);
    char ch;
    // Spaces, '<' and '>' are replaced in place: the character becomes '&', the rest of the entity
    // is inserted after it, and i jumps past the inserted text so it is not scanned again. For
    // example, "a <b" becomes "a&nbsp;&lt;b".
    for (int i = 0; i < sb.length(); i++) {
      ch = sb.charAt(i);
      if (ch == ' ') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "nbsp;");
        i += "nbsp;".length();
      } else if (ch == '<') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "lt;");
        i += "lt;".length();
      } else if (ch == '>') {
        sb.setCharAt(i, '&');
        sb.insert(i + 1, "gt;");
        i += "gt;".length();
      }
    }
    return sb.toString();
  }
}
