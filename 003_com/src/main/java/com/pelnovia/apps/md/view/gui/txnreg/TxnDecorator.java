/*
 * Paints one register row: its background fill and the vertical grid lines between columns. A
 * selected row gets one solid fill, which differs for focused and unfocused states. An unselected
 * row gets two horizontal bands when fontHeight exceeds 1, and otherwise alternates colour by row
 * parity. Future-dated transactions in registers that highlight them use the future colours and
 * get an 8-pixel bar on the left. The current date is cached in static fields shared by every
 * instance and refreshed at most once a minute. paintForeground needs initialize to have run
 * first, and paintBackground calls it lazily.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class TxnDecorator {
    
    protected PelnoviaGUI mdGUI;
    protected MDColors colors;
    /**
     * A zero value forces a refresh on the first call.
     */
    private static long lastTodayTime = 0;
    private static int today = 0;
    
    public void initialize(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        colors = mdGUI.getColors();
    }
    
    protected boolean isDateInFuture(int dateInt) { 
        // get a new today time, but only if it's been more than a minute since we last updated the value
        if (lastTodayTime <= 0 || lastTodayTime+60000L < System.currentTimeMillis()) {
            lastTodayTime = System.currentTimeMillis();
            today = Util.getStrippedDateInt();
        }
        // The comparison is strict, so a transaction dated today is not in the future.
        return dateInt > today; 
    }
    
    public Color getForegroundColor(TxnWrapper txn) {
        return (txn.isSelected? colors.registerSelectedFG : colors.registerTextFG);
    }
    
    public void paintBackground(TxnRegisterType regType, Graphics g, RegisterInfo info,
                            Rectangle rowRectangle, int fontHeight,
                            TxnWrapper wrapper) {
        // Colours and the GUI are initialised lazily from the register type on the first paint.
        if (colors==null||mdGUI==null) initialize(regType.mdGUI);
        Color bg1 = colors.registerBG1;
        Color bg2 = colors.registerBG2;
        // A wrapper with no transaction is never treated as future-dated.
        boolean isInFuture = wrapper.txn != null && isDateInFuture(wrapper.txn.getDateInt()) && regType.getHighlightsFutureTxns();
        if (isInFuture) { bg1 = colors.futureTxnBG; bg2 = colors.futureTxn2BG; }
        // paint the row background
        if (wrapper.isSelected) {
            if (wrapper.isFocused) g.setColor(colors.registerSelectedBG);
            else g.setColor(colors.registerUnfocusedSelectedBG);
            g.fillRect(rowRectangle.x,rowRectangle.y,rowRectangle.width,rowRectangle.height);
        }
        else if (fontHeight > 1) {
            // For a row height of 21, the top band is 10 pixels and the bottom band gets the
            // remaining 11.
            int rectHeight = rowRectangle.height/2;
            g.setColor(bg1);
            g.fillRect(rowRectangle.x,rowRectangle.y,rowRectangle.width,rectHeight);
            g.setColor(bg2);
            g.fillRect(rowRectangle.x,rowRectangle.y+rectHeight,rowRectangle.width,rowRectangle.height-rectHeight);
        }
        else {
            // Even rows use bg1 and odd rows use bg2.
            g.setColor(wrapper.row%2==0 ? bg1 : bg2);
            g.fillRect(rowRectangle.x,rowRectangle.y,rowRectangle.width,rowRectangle.height);
        }
        // This code paints in the little bar on the left side that indicates future txns
        if (isInFuture) {
            g.setColor(colors.futureTxnIndicator);
            // The bar is painted after the fill, so it also shows on selected rows.
            g.fillRect(rowRectangle.x, rowRectangle.y, 8, rowRectangle.height);

        }
    }
    
    public void paintForeground(TxnRegisterType regType, Graphics g, RegisterInfo info,
            Rectangle rowRectangle, int fontHeight,
            TxnWrapper wrapper) {
        // paint the grid
        Rectangle[] rect = info.rowRectangles;
        // This relies on colors having been set by initialize, which paintBackground does if
        // needed.
        g.setColor(colors.registerGrid);
        // Index 0 is skipped, so no line is drawn at the first column's left edge. Each line runs
        // the full row height at the row's x plus the column offset.
        for (int i=rect.length-1;i>0;i--) {
            g.drawLine(rowRectangle.x+rect[i].x, rowRectangle.y+0, rowRectangle.x+rect[i].x, 
                    rowRectangle.y+rowRectangle.height);
        }
    }
    
}
