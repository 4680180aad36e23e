package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A custom renderer for displaying the different security currencies that may
 * be available in the data file (that is - stock prices and exchange rates)
 */
public class SecurityRenderer extends JComponent implements ListCellRenderer<CurrencyType> {
  private final PelnoviaGUI mdGUI;
  private final AccountBook book;
  private final MDColors colors;
  private final MDFonts fonts;

  private boolean hideInUI = true;
  private boolean isSelected = false;
  private int index = 0;

  private final Font mainFont;
  private final Font detailFont;

  private String name, price, date, info, qty;

  private final int topMargin = 8;
  private final int leftMargin = 10;
  
  private final int detailMargin = 16;
  
  private final int rightMargin = 10;
  private final int bottomMargin = 8;

  private final int fieldSpacing = 8;
  private final int lineSpacing = 4;

  /** the controller.
   * @param mdGUI MD GUI
   * @param book AccountBook */
  public SecurityRenderer(PelnoviaGUI mdGUI, AccountBook book) {
    // use our standard rendering fonts
    this.mdGUI = mdGUI;
    this.book = book;
    this.fonts = mdGUI.getFonts();
    this.colors = mdGUI.getColors();
    mainFont = fonts.header;
    detailFont = fonts.defaultText.deriveFont(fonts.defaultText.getSize2D() * 0.9F);
    // we may or may not enjoy a little buffering of borders
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    setOpaque(true);
  }
  
  @Override
  public Dimension getPreferredSize() {
    // we make ourselves a little wider than most browser columns
    return new Dimension(50, topMargin + bottomMargin + lineSpacing + fonts.headerMetrics.getHeight()
          + fonts.defaultMetrics.getHeight());
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension d = getPreferredSize();
    // we take up VERY little width
    d.width = 20;
    return d;
  }

  @Override
  public void paintComponent(final Graphics g) {
    super.paintComponent(g);

    // what is our width... we use this for a lot of stuff
    final int w = getWidth();
    final int h = getHeight();
    final int x = 0;
    final int y = 0;

    // how should we paint all the fields
    final Color bg = isSelected ? colors.registerSelectedBG : (index % 2 == 0 ? colors.registerBG1 : colors.registerBG2);
    final Color fg = isSelected ? colors.registerSelectedFG : (hideInUI ? colors.secondaryTextFG : colors.defaultTextForeground);
    final Color detailFG = isSelected ? colors.registerSelectedFG : (hideInUI ? colors.tertiaryTextFG : colors.secondaryTextFG);

    // first start painting the whole info block
    g.setColor(bg);
    g.fillRect(x, y, w, h);

    final Shape originalClip = g.getClip();

    // then fill in the header details - the name and the price
    g.setFont(mainFont);
    FontMetrics fm = g.getFontMetrics();
    // The baseline sits one full line height below the top margin, minus the descent, so the
    // ascent of the header font clears the top margin exactly.
    final int mainBaseline = y + topMargin + (fm.getHeight() - fm.getDescent());
    g.setColor(fg);
    int priceWidth = fm.stringWidth(price);
    // Right-align the price, but never start it left of the left margin; when the cell is too
    // narrow the price is clipped on the right rather than pushed off the left edge.
    int priceX = Math.max(leftMargin, w-rightMargin-priceWidth);
    priceWidth = Math.min(priceWidth, w - leftMargin - rightMargin); // clip width to avail
    g.clipRect(priceX, 0, priceWidth, h); // this will clip the price for very small spaces
    g.drawString(price, priceX, mainBaseline);

    g.setClip(originalClip); // restore clip
    // The name gets whatever width is left of the price plus field spacing, floored at zero so a
    // wide price hides the name entirely instead of producing a negative clip.
    int titleMax = Math.max(0, priceX-fieldSpacing-leftMargin);
    g.clipRect(leftMargin, 0, titleMax, y + h);
    g.drawString(name, leftMargin, mainBaseline);

    // and the details - the relative price
    g.setClip(originalClip); // restore clip
    g.setFont(detailFont);
    fm = g.getFontMetrics();
    g.setColor(detailFG);
    // The detail line is anchored to the bottom of the cell, so any extra height from the list
    // goes between the two lines rather than below them.
    final int detailBaseline = h - bottomMargin - fm.getDescent();
    int infoWidth = fm.stringWidth(info);
    // Same right-alignment as the price, but bounded by the indented detail margin instead of the
    // left margin.
    int infoX = Math.max(detailMargin, w-rightMargin-infoWidth);
    infoWidth = Math.min(infoWidth, w - detailMargin - rightMargin); // clip width to avail
    g.clipRect(infoX, 0, infoWidth, h); // this will clip the price for very small spaces
    g.drawString(info, infoX, detailBaseline);

    // and the details - the date updated and the quantity held
    g.setClip(originalClip); // restore clip
    // Date and quantity share the space left of the relative-price info; with an empty info string
    // infoX is w-rightMargin, so they get nearly the full width.
    int dateMax = Math.max(0, infoX-fieldSpacing-detailMargin);
    g.clipRect(detailMargin, 0, dateMax, y + h);
    g.drawString(date + "   " + qty, detailMargin, detailBaseline);
    
    g.setClip(originalClip); // restore clip

  }

  @Override
  public Component getListCellRendererComponent(JList<? extends CurrencyType> list, CurrencyType sec,
      int index, boolean isSelected, boolean cellHasFocus) {

    UserPreferences prefs = mdGUI.getPreferences();

    // standard base price uses the main currency
    CurrencyType mainBase = book.getCurrencies().getBaseType();
    // relative (alternative) base
    CurrencyType relativeBase = sec.getRelativeCurrency();

    // standard base price uses the main currency
    double basePrice = mainBase.getRate(sec);
    String basePriceStr = (mainBase.getPrefix() + " " + StringUtils.formatRate(basePrice, mdGUI.getPreferences().getDecimalChar(), 
        sec.getPriceDisplayDecimalPlaces(), false) + " " + mainBase.getSuffix()).trim();

    // set various aspects...
    hideInUI = sec.getHideInUI();
    this.isSelected = isSelected;
    this.index = index;

    // then details like the name and such
    name = sec.getName();
    if (sec.getCurrencyType()==CurrencyType.Type.SECURITY) {
      String ticker = sec.getTickerSymbol();
      if (!StringUtils.isEmpty(ticker)) {
        name += " ("+ticker.trim()+")";
      }
    }
    price = basePriceStr;
    
    long updatedLong = sec.getLongParameter("price_date", 0);
    // A zero price_date means no stored date, so it is kept as zero rather than converted.
    int updated = updatedLong==0 ? 0 : DateUtil.convertLongDateToInt(updatedLong);
    List<CurrencySnapshot> history = sec.getSnapshots();
    if(history.size()>0) {
      // The newest date wins between the stored price date and the last snapshot; this assumes the
      // snapshot list is ordered with the latest last.
      updated = Math.max(updated,history.get(history.size()-1).getDateInt());
    }
    // With neither a price date nor any snapshots the date text stays empty rather than showing a
    // placeholder.
    if (updated>0) {
      date = mdGUI.strings().latest_update+": "+prefs.getShortDateFormatter().format(updated);
    } else {
      date = "";
    }
    long qtyHeld = CurrencyUtil.getSecurityBalance(book, sec);
    // A zero balance leaves the quantity text empty so only the date is shown.
    if (qtyHeld!=0) {
      qty = StringUtilsKt.getLabelify(mdGUI.strings().sec_bal)+sec.formatSemiFancy(qtyHeld, mdGUI.getPreferences().getDecimalChar());
    } else {
      qty = "";
    }
    
    // The relative price is shown only when it differs from the main base, since otherwise it
    // would repeat the header price.
    if (mainBase.equals(relativeBase)) {
      info = "";
    } else {
      // relative base price uses the sales & purchases base
      double relativePrice = relativeBase.getRate(sec);
      String relativePriceStr = (relativeBase.getPrefix() + " "+StringUtils.formatRate(relativePrice, mdGUI.getPreferences().getDecimalChar()) + " " + relativeBase.getSuffix()).trim();
      relativePriceStr = "("+relativePriceStr+" "+relativeBase.getIDString()+")";
      
      info = relativePriceStr;
    }
    return this;
  }

}
