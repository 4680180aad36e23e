package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/** A utility class to print Registers. */

public class RegisterPrinter implements MDPrintable {

  private PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  private JList           list;
  private JComponent      header;
  private ListModel       model;
  private ListCellRenderer renderer;
  private String title;

  public RegisterPrinter(PelnoviaGUI mdGUI_,
                         JList list_,
                         JComponent header_,
                         String title_)
  {
    mdGUI = mdGUI_;
    list = list_;
    header = header_;
    title = title_;
    // The model and renderer are captured here, so replacing them on the list later has no effect
    // on printing.
    model = list.getModel();
    renderer = list.getCellRenderer();
    prefs = mdGUI.getPreferences();
  }

  public boolean usesWholePage() {
	  return false;
  }
  
  public boolean isLandscape() {
	  return true;
  }
  
  public String getTitle() {
	  return mdGUI.getStr("printreg_print_hdr");
  }
  
  public void doPrintJob() {
    if (model.getSize() <= 0) {
      mdGUI.showInfoMessage(mdGUI.getStr("nothing_to_print"));
      return;
    }

    // save and restore the reg columns around the print job
    Object savedColumns = null;
    if (renderer instanceof AbstractTxnRenderer) {
      savedColumns = ((AbstractTxnRenderer) renderer).saveColumns();
    }
    try {
      MDPrinter prn = MDPrinter.createPrinter(mdGUI);
      prn.print(this, AwtUtil.getFrame(list));
    }
    finally {

      if (savedColumns != null && renderer instanceof AbstractTxnRenderer) {
        ((AbstractTxnRenderer) renderer).restoreColumns(savedColumns);
      }
    }
  }

  public String getSettingsKey() {
    return "registers";
  }

  public boolean printPage(Graphics2D g, int pageIndex, double width, double height, int resolution) {
    int y = 0;
    int usedHeight = 0;
    Font font = g.getFont();
    // The font name comes from preferences, defaulting to the graphics font's name; the size
    // defaults to 10.
    font = new Font(prefs.getSetting("print.font_name", font.getName()),
                    Font.PLAIN,
                    prefs.getIntSetting("print.font_size", 10));
    g.setFont(font);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    y += fm.getHeight();
    usedHeight += fm.getHeight();
    g.drawString(title, 2, y -fm.getMaxDescent());
    String pageStr = mdGUI.getStr("page") + ' ' + pageIndex;
    g.drawString(pageStr,
                 (int)(width - fm.stringWidth(pageStr) - 2),
                 y -fm.getMaxDescent());
    if (header != null) {
      int hdrHeight = header.getPreferredSize().height;
      Rectangle temp = header.getBounds();
      // The header is resized to the page width so it lays out for paper, then its original
      // on-screen bounds are restored.
      header.setBounds(0, 0, (int)width, hdrHeight);
      header.paint(g.create(0, y, (int)width, hdrHeight));
      header.setBounds(temp);
      y += hdrHeight;
      usedHeight += hdrHeight;
    }

    usedHeight += fm.getHeight();
    // Row height falls back to 25 when there are no rows. Otherwise every row is assumed to be as
    // tall as the first rendered row.
    int lineHeight = 25;
    if (model.getSize() > 0) {
      Object obj = model.getElementAt(0);
      Component renderComp = renderer.getListCellRendererComponent(list, obj,
                                                                   0,
                                                                   false,
                                                                   false);
      lineHeight = renderComp.getPreferredSize().height;
    }

    // Example: height 540, usedHeight 48 and lineHeight 20 give floor(492/20) = 24 rows per page,
    // so page 2 starts at record 48.
    int numLinesInBody = (int)Math.round(Math.floor((height-usedHeight)/lineHeight));
    int recordIdx = numLinesInBody*pageIndex;
    int lineOnPage = 0; // how many lines have we used in the body already?
    while (recordIdx < model.getSize() && lineOnPage < numLinesInBody) {
      Object obj = model.getElementAt(recordIdx);
      Component renderComp = renderer.getListCellRendererComponent(list, obj,
                                                                   recordIdx,
                                                                   false,
                                                                   false);
      renderComp.setBounds(0, 0, (int)width, lineHeight);
      renderComp.paint(g.create(0, y, (int)width, lineHeight));
      y += lineHeight;
      lineOnPage++;
      recordIdx++;
    }

    g.setFont(font);
    g.setColor(Color.black);
    fm = g.getFontMetrics();
    String copyright = mdGUI.getStr("copyright");
    g.drawString(mdGUI.getStr("copyright"), 2, y + fm.getHeight()-fm.getMaxDescent());

    // True tells the printer that records remain after this page.
    return recordIdx < model.getSize();
  }

}
