package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.Platform;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * A collection of standard fonts, derived from the default system font, for a
 * more uniform user interface.
 */
public class MDFonts {
    public Font defaultSystemFont;
    public FontMetrics defaultSystemMetrics;

    /** The font for major headers, but not printed */
    public Font header;
    public FontMetrics headerMetrics;

    /** For default text in all reports and lists */
    public Font defaultText;
    public FontMetrics defaultMetrics;

    /* Custom Calendar Font */
    public Font calendarTitle;

    /** For numbers in lists/reports/registers that should line up */
    public Font mono;
    public FontMetrics monoMetrics;

    public Font register;
    public FontMetrics registerMetrics;

    public Font registerMinor;
    public FontMetrics registerMinorMetrics;

    /** For the name of the report printed at the top */
    public Font reportTitle;
    public FontMetrics reportTitleMetrics;

    /** For titles at the top of popup windows and sections of the Transaction Details */
    public Font detailTitle;
    public FontMetrics detailTitleMetrics;

    /** For popout report and printed headers */
    public Font reportHeader;

    /**
     * Never changed within this class, so the constructor always derives fonts at the system size.
     */
    private int sizeIncrement = 0;
    /**
     * Holds the base size first recorded for each UIManager key, so repeated size changes add to
     * that base instead of compounding.
     */
    private Hashtable<String,Integer> origFontSizeTable = new Hashtable<String,Integer>();

    public MDFonts(Component c) {
        defaultSystemFont = c.getFont();
        defaultSystemMetrics = c.getFontMetrics(defaultSystemFont);
        deriveFonts(c, sizeIncrement);
        System.err.println("initialised fonts:\nbase="+defaultText+"; \nnumeric="+mono+"; \nregister="+register+"; \nheader="+header);
    }

    /**
     * Only the first non-null name is used, because the Font constructor never returns null; an
     * unknown family name falls back to Dialog inside AWT, not to the next entry.
     */
    private Font buildFont(float defaultSize, String[] fontNames, int sizeIncrement) {
        Font f = null;
        for (String name : fontNames) {
            if (name != null) {
                f = new Font(name, Font.PLAIN, Math.round(defaultSize));
                if (f != null) {
                    break;
                }
            }
        }
        if (f == null) {
            // fallback to default font
            f = defaultSystemFont;
        }
        // The final size is the fractional base plus the increment; e.g. a 13pt base with an
        // increment of 2 gives 15pt.
        f = f.deriveFont(defaultSize + sizeIncrement);
        return f;
    }

    private static final String[] DEFAULT_FONT_NAMES = {
            "Helvetica Neue",
            "Helvetica",
            Font.DIALOG

    };

    private static final String[] WIN_FONT_NAMES = {
            Font.DIALOG
    };

    private static final String[] REGULAR_FONT_NAMES = {
            "Helvetica Regular",
            "Arial",
            Font.SANS_SERIF
    };

    private static final String[] REGULAR_WIN_FONT_NAMES = {
            Font.SANS_SERIF
    };

    /**
     * The leading null is skipped by buildFont, so "Gill Sans" is the first name tried.
     */
    private static final String[] MONO_FONT_NAMES = {
            null,
            "Gill Sans",
            "Courier",
            Font.MONOSPACED
    };

    public void deriveFonts(Component comp, int sizeIncrement) {
        String[] fontNames = DEFAULT_FONT_NAMES;
        String[] regularFontNames = REGULAR_FONT_NAMES;
        if (Platform.isWindows()) {
            fontNames = WIN_FONT_NAMES;
            regularFontNames = REGULAR_WIN_FONT_NAMES;
        }

        // mono for numbers and balances
        mono = buildFont(defaultSystemFont.getSize2D(), MONO_FONT_NAMES, sizeIncrement);
        System.err.println("initialised mono font: " + mono);
        monoMetrics = comp.getFontMetrics(mono);

        // default font for the rest of the app
        defaultText = buildFont(defaultSystemFont.getSize2D(), fontNames, sizeIncrement);
        defaultMetrics = comp.getFontMetrics(defaultText);

        header = buildFont(defaultSystemFont.getSize2D(), fontNames, sizeIncrement + 2);
        headerMetrics = comp.getFontMetrics(header);

        // Register text is one point smaller than the base text size.
        register = buildFont(defaultSystemFont.getSize2D(), regularFontNames, sizeIncrement - 1);
        registerMetrics = comp.getFontMetrics(register);

        registerMinor = buildFont(defaultSystemFont.getSize2D(), fontNames, sizeIncrement - 1);
        registerMinorMetrics = comp.getFontMetrics(registerMinor);

        // grab the big title font for report and printing
        reportTitle = buildFont(32.0f, regularFontNames, 0);
        reportTitleMetrics = comp.getFontMetrics(reportTitle);

        // title for print headers, based on the report title font
        Font printedTitle = buildFont(defaultSystemFont.getSize2D() + 10, new String[] { reportTitle.getName() }, 0);

        calendarTitle = buildFont(defaultSystemFont.getSize2D(), fontNames, sizeIncrement - 1);

        // a small font for printing headers -- colum in tables etc
        reportHeader = buildFont(defaultSystemFont.getSize2D(), fontNames, sizeIncrement - 2);

        // smaller size than title font used for the transaction details view
        detailTitle = buildFont(defaultSystemFont.getSize2D()+2, fontNames, sizeIncrement);
        detailTitleMetrics = comp.getFontMetrics(detailTitle);

        // These are overwritten by the FONT_PROPERTIES loop below, which also lists these keys.
        registerFont("Label.font", defaultText);
        registerFont("TextField.font", defaultText);
        registerFont("List.font", defaultText);
        registerFont("Table.font", defaultText);
        registerFont("Tree.font", defaultText);

        // Nearly all use-cases where we follow the font size pref, we want to include these properties
        for (String fontID : FONT_PROPERTIES) {
            // Each key takes its family from the current UIManager font but its size from the
            // first recorded base plus the increment.
            updateFontSize(fontID, sizeIncrement, defaultSystemFont.getSize(), fontNames);
        }

        // the report title font
        registerFont("ReportTitle.font", reportTitle);
        // title font for printing
        registerFont("PrintedTitle.font", printedTitle);
    }

    /**
     * Registers the font with the UIManager so that other components, such as printed reports,
     * can pull it from there.
     */
    private void registerFont(String fontTypeLabel, Font f) {
        // Stored as FontUIResource so installed look-and-feel defaults can replace it and
        // components can tell it apart from fonts set explicitly.
        UIManager.put(
                fontTypeLabel,
                new FontUIResource(
                        f.getName(),
                        f.getStyle(),
                        f.getSize()
                )
        );
    }

    private static final String[] FONT_PROPERTIES = new String[]{
            "Panel.font",
            "Button.font",
            "ToggleButton.font",
            "RadioButton.font",
            "PopupMenu.font",
            "Label.font",
            "List.font",
            "ComboBox.font",
            "CheckBox.font",
            "TextField.font",
            "PasswordField.font",
            "TextArea.font",
            "TextPane.font",
            "EditorPane.font",
            "ScrollPane.font",
            "TabbedPane.font",
            "Table.font",
            "TableHeader.font",
            "TitledBorder.font",
            "ToolBar.font",
            "ToolTip.font",
            "Tree.font",
            "ProgressBar.font",
            "OptionPane.font",
            "ColorChooser.font",
            "InternalFrame.titleFont",
    };

    private void updateFontSize(String fontID, int fontIncrement, int defaultSize, String[] fontNames) {
        if (fontNames == null) {
            fontNames = DEFAULT_FONT_NAMES;
            if (Platform.isWindows()) {
                fontNames = WIN_FONT_NAMES;
            }
        }
        Object obj = UIManager.get(fontID);
        // Keys with no font registered fall back to a font built from the given names at the
        // default size.
        Font f = obj instanceof Font ? (Font) obj : buildFont(defaultSize, fontNames, 0);

        // load - or get - the original font size for this font key
        Integer origSize = origFontSizeTable.get(fontID);
        // The first call records the default size passed in, not the size the key's font had in
        // the UIManager.
        if (origSize == null) {
            origSize = defaultSize;
            origFontSizeTable.put(fontID, origSize);
        }
        Font newF = new FontUIResource(
                f.getName(),
                f.getStyle(),
                (origSize) + fontIncrement
        );
        registerFont(fontID, newF);
        // Repeats the registerFont call above, replacing it with the FontUIResource built here.
        UIManager.put(fontID, newF);
    }
}
