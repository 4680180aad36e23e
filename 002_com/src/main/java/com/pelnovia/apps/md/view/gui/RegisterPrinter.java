package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class RegisterPrinter implements MDPrintable
{
    private PelnoviaGUI mdGUI;
    protected UserPreferences prefs;
    private JList list;
    private JComponent header;
    private ListModel model;
    private ListCellRenderer renderer;
    private String title;

    public RegisterPrinter(PelnoviaGUI mdGUI, JList list, JComponent header, String title)
    {
	this.mdGUI = mdGUI;
	this.list = list;
	this.header = header;
	this.title = title;
	model = list.getModel();
	renderer = list.getCellRenderer();
	prefs = mdGUI.getPreferences();
    }
    
    public boolean usesWholePage()
    {
	return false;
    }

    public boolean isLandscape()
    {
	return true;
    }
    
    public String getTitle()
    {
	return mdGUI.getStr("printreg_print_hdr");
    }

    public void doPrintJob()
    {
	// An empty list shows an information message and prints nothing.
	if(model.getSize() <= 0)
	{
	    mdGUI.showInfoMessage(mdGUI.getStr("nothing_to_print"));
	    return;
	}
	
	// A transaction renderer's column layout is saved first and handed back in the finally block,
	// so it is put back even if printing throws.
	Object savedColumns = null;
	if(renderer instanceof AbstractTxnRenderer)
	    savedColumns = ((AbstractTxnRenderer)renderer).saveColumns();
	
	try 
	{
	    MDPrinter printer = MDPrinter.createPrinter(mdGUI);
	    printer.print(this, AwtUtil.getFrame(list));
	}
	finally
	{
	    if((savedColumns != null) && (renderer instanceof AbstractTxnRenderer)) 
		((AbstractTxnRenderer)renderer).restoreColumns(savedColumns);
	}
    }
    
    
    public String getSettingsKey() 
    {
        return "registers";
    }

    public boolean printPage(Graphics g, int pageIndex, double width, double height, int resolution)
    {
        int y = 0;
	int usedHeight = 0;

	Font font = g.getFont();
	// Font name and size come from preferences, falling back to the current font's name and 10
	// points.
	font = new Font(prefs.getSetting("print.font_name", font.getName()), Font.PLAIN, 
	    prefs.getIntSetting("print.font_size", 10));
	
	g.setFont(font);
	g.setColor(Color.black);

	FontMetrics fm = g.getFontMetrics();

	y += fm.getHeight();
	usedHeight += fm.getHeight();
	// Baselines sit maxDescent above the line bottom so descenders stay inside it; the page string
	// is right-aligned with a two-pixel margin.
	g.drawString(title, 2, y - fm.getMaxDescent());
	String pageStr = mdGUI.getStr("page") + " " + pageIndex;
	g.drawString(pageStr, (int)(width - fm.stringWidth(pageStr) - 2), y - fm.getMaxDescent());

	if(header != null)
	{
            // The header is stretched to page width only while painting, then given back its
            // on-screen bounds.
            int hdrHeight = header.getPreferredSize().height;
            Rectangle temp = header.getBounds();
            header.setBounds(0, 0, (int)width, hdrHeight);
            header.paint(g.create(0, y, (int)width, hdrHeight));
            header.setBounds(temp);
	    y += hdrHeight;
	    usedHeight += hdrHeight;
	}
	
	// leave room for the copyright line at the bottom
	usedHeight += fm.getHeight();
	

	
	// figure out the height of a row
	int lineHeight = 25;
	// Every row is taken to be as tall as row 0's renderer component; 25 is used only for an empty
	// model.
	if(model.getSize() > 0)
	{
	    Object obj = model.getElementAt(0);
            Component rendererComp = renderer.getListCellRendererComponent(list, obj, 0, false, false);
            lineHeight = rendererComp.getPreferredSize().height;
	}
	
	// figure out how many lines we can fit on this page
	int numLinesInBody = (int)Math.round(Math.floor((height - usedHeight) / lineHeight));
	
	
	// paint as many register transactions as we can
	int recordIdx = numLinesInBody * pageIndex;
	// Rows start at numLinesInBody * pageIndex, which holds because every page reserves the same
	// heights; e.g. height 600, usedHeight 60 and lineHeight 30 give floor(540 / 30) = 18 rows, so
	// page index 2 starts at record 36.
	for(int lineOnPage = 0; 
	    (recordIdx < model.getSize()) && 
	    (lineOnPage < numLinesInBody);
	    lineOnPage++, recordIdx++)
	{
            Object obj = model.getElementAt(recordIdx);
            Component rendererComp = renderer.getListCellRendererComponent(list, obj, recordIdx, false, false);
            rendererComp.setBounds(0, 0, (int)width, lineHeight);
            rendererComp.paint(g.create(0, y, (int)width, lineHeight));
	    y += lineHeight;
	}
	
	
	// print the copyright info at the bottom
	g.setFont(font);
        g.setColor(Color.black);

	fm = g.getFontMetrics();
        String cph = mdGUI.getStr("copyright");
	// Drawn just below the last row painted, not at the page bottom.
	g.drawString(mdGUI.getStr("copyright"), 2, y + fm.getHeight() - fm.getMaxDescent());

        // True means records remain for another page.
        return recordIdx < model.getSize();
    }

}
