/*
 * Lists every public, non-static Color field of the app's MDColors object and lets the user
 * recolor one by clicking it in a list. Each list entry is a ThemeColor bound to one field name:
 * it reads its color from the edited GenericTheme, falling back to the default theme and then to a
 * fixed color, and writes picks straight back into that theme. The cell renderer previews each
 * entry as a swatch plus its label drawn in the color paired with it. saveTheme must be called to
 * write the edited colors to the shared custom theme file and reload that theme.
 */
package com.pelnovia.apps.md.view.gui.theme;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * provides the UI for editing the theme.
 * 
 * <p>The user can choose a color to edit. Once chosen, they can pick a new color from a color chooser dialog.
 * The colors are stored internally as AWT colors.</p>
 * 
 */
public class EditThemePanel extends JPanel {
	/**
	 * Every color the user picks is written into this theme at once, so it holds the unsaved edits
	 * until saveTheme writes them out.
	 */
	private GenericTheme themeToEdit;
	private PelnoviaGUI mdGUI;
	private JButton actionsButton;
	private JList<ThemeColor>     colorList;
	private JLabel infoLabel;
	/**
	 * One entry per Color field found below; the JList gets an array copy, so click indices map
	 * back into this list only while both keep the same order and size.
	 */
	private ArrayList<ThemeColor> colors = new ArrayList<ThemeColor>();

	public EditThemePanel(PelnoviaGUI mdGUI, GenericTheme themeToEdit) {
	    super(new GridBagLayout());
		this.mdGUI = mdGUI;
		this.themeToEdit = themeToEdit;
		showPopupAction = MDAction.makeIconAction(mdGUI,
				mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/actions.png"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showActionsPopup();
			}
		});
		MDColors mdColors = mdGUI.getColors();
		// getFields returns public fields only, inherited ones included, in no guaranteed order,
		// so the list order can differ between runs.
		for ( Field field : mdColors.getClass().getFields()){
			// Skips static fields and keeps those typed Color or a subclass of Color, so only
			// per-instance colors become editable entries.
			if(((field.getModifiers() & Modifier.STATIC) == 0) && Color.class.isAssignableFrom(field.getType())){
				colors.add(new ThemeColor(field.getName()));
			}
		}
        colorList = new JList<>(colors.toArray(new ThemeColor[colors.size()]));
        colorList.setCellRenderer(new ThemeColorCellRenderer());
        JScrollPane scrollPane = new JScrollPane(colorList);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    // Scrolls 25 pixels per wheel notch or arrow click instead of Swing's small default step.
	    scrollPane.getVerticalScrollBar().setUnitIncrement(25);
		add(scrollPane, GridC.getc(0,0).wxy(1f,1f).fillboth());
		// Starts as a single space so the label row keeps its height even when no warning is
		// shown.
		add(infoLabel = new JLabel(" "), GridC.getc(0,1).fillboth().insets(8, 0, 6, 0));
		// When a custom theme file already exists, warns that saving will overwrite it.
		if(Theme.customThemeFile.exists())
			infoLabel.setText(mdGUI.getStr("edit_them_overwrite_warning"));
		colorList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// locationToIndex returns -1 for an empty list and otherwise the nearest cell, so
				// a release below the last row edits the last color.
				int index = colorList.locationToIndex(e.getPoint());
				if(index < 0 || index >=colors.size())
					return;
				editColor(colors.get(index)) ;
			}			
		});
	}

	private MDAction showPopupAction;
	private void showActionsPopup() {

    }

	/**
	 * Returns false after showing the error if the write fails; only a successful write is
	 * followed by the reload.
	 */
	public boolean saveTheme() {
		try {
	        themeToEdit.writeThemeToFile(Theme.customThemeFile);
        } catch (IOException e) {
        	mdGUI.showErrorMessage(e);
        	return false;
        }
		// Makes the shared custom theme reread its properties after the write.
		Theme.customTheme.reloadProperties();
		return true;
	}

    private void editColor(ThemeColor themeColor) {
        // The dialog starts at the currently shown color and returns null when cancelled, which
        // leaves the color untouched.
        Color newColor = JColorChooser.showDialog(this, UiUtil.getLabelText(mdGUI, "pref_col_chooser")+themeColor.colorID, themeColor.getColor());
        if(newColor == null)
            return;
        themeColor.setColor(newColor);
        colorList.repaint();
    }

	/**
	 * Same fallback chain as ThemeColor.getColor: edited theme, then the default theme, then green
	 * when neither defines the ID.
	 */
	private Color getThemedColor(String colorID) {
        Color color = themeToEdit.getColorForString(colorID);
        if(color == null){
            color = Theme.DEFAULT_THEME.getColorForString(colorID);
            if(color == null)
                color = Color.green;
        }
        return color;
    }

	/**
	 * wraps up the color data and updates the theme being edited when you set it here.
	 */
    private class ThemeColor {
		/**
		 * The MDColors field name, also used as the key into both themes.
		 */
		String colorID;
		JLabel button;
		private String              colorName;

        ThemeColor(String colorID) {
			this.colorID = colorID;
			button = new JLabel(" ");
			// Shows a localized label when the resources have one and the raw field name when it
			// is blank.
			colorName = mdGUI.getResources().getColorLabel(colorID);
			if(StringUtils.isBlank(colorName))
				colorName = colorID;
		}
		
		public String getName() {
	        return colorName;
        }
		
		void setColor(Color newColor) {
			// Passing null here would remove the ID from the edited theme, but editColor returns
			// early on null.
			themeToEdit.setColorForString(colorID, newColor);
			colorList.repaint();
		}
		
		Color getColor(){
			Color color = themeToEdit.getColorForString(colorID);
            if(color == null){
                color = Theme.DEFAULT_THEME.getColorForString(colorID);
                if(color == null)
                    color = Color.green;
            }
            return color;
		}
		
		/**
		 * Resolves the paired color through the same chain as getColor, but ends in magenta when
		 * neither theme defines it.
		 */
		Color getInverseColor(){
			String inverseID = colorIDForInverse();
			Color color = themeToEdit.getColorForString(inverseID);
            if(color == null){
                color = Theme.DEFAULT_THEME.getColorForString(inverseID);
                if(color == null)
                    color = Color.magenta;
            }
            return color;
		}
		
		/** true if the edited theme has its own color for this ID, false if the default color is shown */
		boolean isSetForTheme() {
			// Drives the renderer: bold text marks colors the theme overrides.
			return themeToEdit.getColorForString(colorID) != null;
		}

		boolean isBackground(){
			// Matching "ackground" catches both "Background" and "background" inside an ID, e.g.
			// "defaultBackground"; IDs ending in BG, BG1 or BG2 count too.
			return colorID.contains("ackground") || colorID.endsWith("BG") || colorID.endsWith("BG1") || colorID.endsWith("BG2");
		}
		
		/**
		 * Later suffix checks override earlier ones, so the last matching branch decides; e.g.
		 * "fooBG1" passes the background test, skips the BG check and becomes "fooFG".
		 */
		String colorIDForInverse(){
			if(isBackground()) {
				String foregroundColorID = "defaultTextForeground";
				if(colorID.endsWith("AltBG")) {
					foregroundColorID= colorID.substring(0, colorID.length() - 5) + "FG";
				}
				if(colorID.endsWith("BG")) {
					foregroundColorID= colorID.substring(0, colorID.length() - 2) + "FG";
				}	
				if(colorID.endsWith("BG1")) {
					foregroundColorID= colorID.substring(0, colorID.length() - 3) + "FG";
				}	
				if(colorID.endsWith("BG2")) {
					foregroundColorID= colorID.substring(0, colorID.length() - 3) + "FG";
				}
				// A derived ID the default theme does not know falls back to the general text
				// color, so the preview always has a foreground.
				if(Theme.DEFAULT_THEME.getColorForString(foregroundColorID) == null)
					foregroundColorID = "defaultTextForeground";
				return foregroundColorID;
			}
			// For foreground IDs "xFG" maps to "xBG" and "xForeground" drops its suffix; e.g.
			// "defaultTextForeground" gives "defaultText", which becomes "defaultBackground" if
			// the default theme lacks it.
			String backgroundColorID = "defaultBackground";
			if(colorID.endsWith("FG"))
				backgroundColorID = colorID.substring(0, colorID.length() - 2) + "BG";
			if(colorID.endsWith("Foreground")) {
				backgroundColorID = colorID.substring(0, colorID.length() - "Foreground".length());
			}
			
			if(Theme.DEFAULT_THEME.getColorForString(backgroundColorID) == null)
				backgroundColorID = "defaultBackground";
			return backgroundColorID;
		}
	} // end class ThemeColor


    /**
     * shows a swatch of the color next to its name, drawn with the matching foreground or background color.
     */
    private class ThemeColorCellRenderer extends JPanel implements ListCellRenderer<ThemeColor> {
        /**
         * Delegates text, font and selection styling to a stock renderer, then overrides its
         * colors.
         */
        DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        JComponent swatch;

        ThemeColorCellRenderer() {
            super(new GridBagLayout());
            // Fixes the label cell at 30 by 30 as its preferred size.
            defaultRenderer.setPreferredSize(new Dimension(30, 30));

            swatch = new JPanel();
            swatch.setOpaque(true);
            // The swatch and a 60 by 60 rigid area share cell (0,0), so the filling swatch is held
            // at least that large.
            add(swatch, GridC.getc(0,0).fillboth());
            add(Box.createRigidArea(new Dimension(60, 60)), GridC.getc(0,0));
            add(defaultRenderer, GridC.getc(1,0).fillboth().wx(0.1f).leftInset(1));
            setBackground(mdGUI.getColors().defaultBackground); // occasionally we may paint it, so i set it in case theme does not
        }

        @Override
        public Component getListCellRendererComponent(JList list, ThemeColor themeColor, int index, boolean isSelected, boolean cellHasFocus) {
            // Called first so the stock renderer sets text, font and selection state before this
            // method overrides them.
            defaultRenderer.getListCellRendererComponent(list, themeColor, index, isSelected, cellHasFocus);

            Color color = themeColor.getColor();
            swatch.setBackground(color);
            if(themeColor.isSetForTheme())
                defaultRenderer.setFont(defaultRenderer.getFont().deriveFont(Font.BOLD));
            else
                defaultRenderer.setFont(defaultRenderer.getFont().deriveFont(Font.PLAIN));
            defaultRenderer.setOpaque(true);
            defaultRenderer.setText(" "+themeColor.getName());
            boolean isBackground = themeColor.isBackground();
            // Background entries show as the label's background with their paired text color;
            // foreground entries show as the text color over their paired background, previewing
            // the pairing.
            Color background = isBackground ? color : themeColor.getInverseColor();
            Color foreground = isBackground ? themeColor.getInverseColor() : color;
            float foregroundBrightness = Color.RGBtoHSB(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), null)[2];
            float backgroundBrightness = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null)[2];
            defaultRenderer.setBackground(background);
            defaultRenderer.setForeground(foreground);
            // Returns this panel rather than the stock renderer, so swatch and label paint
            // together.
            return this;
        } //end public Component getListCellRendererComponent()

    } // end class ThemeColorCellRenderer
} //end class EditThemePanel
