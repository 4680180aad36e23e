package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PanelSettings;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A SmartPanel based on the JPanel class: Provides borders and a Title.
 */
public class JSmartPanel extends JPanel implements ActionListener
{
	JPanel hdr;
	JPanel body;
	JButton hdrButtonSH, hdrButtonClose;
	JLabel titleLabel;
	String title;
	/**
	 * These icons stay null if loading fails, because load errors are ignored and the buttons are
	 * then created without icons.
	 */
	ImageIcon plus, minus, close;
	int panelCode;

	PelnoviaGUI mdGUI;
	UserPreferences prefs;

	/**
	 * Constructor for a JSmartPanel without a title.
	 */
	public JSmartPanel(PelnoviaGUI mdGUI, int panelCode)
	{
		this(mdGUI, null, panelCode, false);
	}

	/**
	 * Constructor for a JSmartPanel with a given title.
	 */
	public JSmartPanel(PelnoviaGUI mdGUI, String title, int panelCode)
	{
		this(mdGUI, title, panelCode, false);
	}

	/**
	 * Constructor for a JSmartPanel, allowing title and button visibility to be set.
	 * Title and buttons might not be important for panels that are strictly used in
	 * a tabbed form.
	 */
	public JSmartPanel(PelnoviaGUI mdGUI, String title, int panelCode, boolean buttonsOn)
	{
		this.mdGUI = mdGUI;
		this.title = title;
		this.panelCode = panelCode;
		prefs = mdGUI.getMain().getPreferences();

		titleLabel = new JLabel(title, JLabel.CENTER);
		titleLabel.setForeground(java.awt.Color.black);

		hdr = new JPanel(new GridBagLayout());
		hdr.setBackground(java.awt.Color.lightGray);

		// load the header button icons
		try {
			Image tmp;
			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_plus.gif");
			plus = new ImageIcon(tmp);
			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_minus.gif");
			minus = new ImageIcon(tmp);
			tmp = AwtUtil.loadImage("/com/pelnovia/apps/md/view/gui/images/tree_close.gif");
			close = new ImageIcon(tmp);
		} catch (Exception e) { }
		hdrButtonSH = new JButton(minus);
		hdrButtonSH.addActionListener(this);
		hdrButtonSH.setText("");
		hdrButtonClose = new JButton(close);
		hdrButtonClose.addActionListener(this);
		hdrButtonClose.setText("");

		// Buttons are hidden, not left out, so actionPerformed and the icon setters still have
		// non-null buttons.
		if (!buttonsOn) {
			hdrButtonSH.setVisible(false);
			hdrButtonClose.setVisible(false);
		}

		hdr.add(hdrButtonSH, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, false, false));
		hdr.add(titleLabel, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, false, false));
		hdr.add(hdrButtonClose, AwtUtil.getConstraints(2, 0, 0.0f, 0.0f, 1, 1, false, false));

		body = new JPanel(new GridBagLayout());
		body.setBorder(new EmptyBorder(3, 3, 3, 3));
		body.setBackground(java.awt.Color.white);

		// super is used here because this class's own setLayout and add are redirected to the body
		// panel.
		super.setLayout(new GridBagLayout());
		super.add(hdr, AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 1, 1, true, false));
		super.add(body, AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 1, true, true));
		// Without a title the whole header is hidden, including buttons turned on with buttonsOn.
		if (title == null) {
			hdr.setVisible(false);
		}
	}

	/**
	 * Add a component to the internal body panel.
	 * 
	 * @param comp component to add.
	 * @return component added.
	 */
	public Component add(Component comp)
	{
		return body.add(comp);
	}

	/**
	 * Add a component to the internal body panel.
	 *
	 * @param name the name of the component.
	 * @param comp the component to add.
	 * @return component added.
	 */
	public Component add(String name, Component comp)
	{
		return body.add(name, comp);
	}

	/**
	 * Add a component to the internal body panel.
	 *
	 * @param comp the component to add.
	 * @param location the position to put the component.
	 * @return returns the component added.
	 */
	public Component add(Component comp, int location)
	{
		return body.add(comp, location);
	}

	/**
	 * Add a component to the internal body panel.
	 *
	 * @param comp the component to add.
	 * @param constraints the object defining layout information.
	 */
	public void add(Component comp, Object constraints)
	{
		body.add(comp, constraints);
	}

	/**
	 * Add a component to the internal body panel.
	 *
	 * @param comp the component to add.
	 * @param constraints the object defining layout information.
	 * @param location the position to put the component.
	 */
	public void add(Component comp, Object constraints, int location)
	{
		body.add(comp, constraints, location);
	}

	/**
	 * Remove a component from the internal body panel.
	 * 
	 * @param index the position of the component to remove.
	 */
	public void remove(int index)
	{
		body.remove(index);
	}

	/**
	 * Remove a component from the internal body panel.
	 * 
	 * @param comp the component to remove.
	 */
	public void remove(Component comp)
	{
		body.remove(comp);
	}

	/**
	 * Remove all components from the internal body panel.
	 */
	public void removeAll()
	{
		body.removeAll();
	}

	/**
	 * Get the layout manager of the internal body panel.
	 *
	 * @return layout for this component.
	 */
	public LayoutManager getLayout()
	{
		return body.getLayout();
	}

	/**
	 * Set the layout of the internal body panel.
	 *
	 * @param layoutManager the new layout.
	 */
	public void setLayout(LayoutManager layoutManager) 
	{
		// The null check is needed because the JPanel constructor calls setLayout before body
		// exists.
		if (body!=null){
			body.setLayout(layoutManager);
		}
	}

	/**
	 * Set the font for this Component.
	 *
	 * @param newFont the new font for this component.
	 */
	public void setFont(java.awt.Font newFont)
	{
		// These setters are also reached while JPanel is still being built, before body is
		// assigned, hence the null checks; they affect only the body, not the header.
		if (body!=null){
			body.setFont(newFont);
		}
	}

	/**
	 * Set the foreground color.
	 *
	 * @param newColor new color.
	 */
	public void setForeground(java.awt.Color newColor)
	{
		if (body!=null){
			body.setForeground(newColor);
		}
	}

	/**
	 * Set the background color.
	 *
	 * @param newColor the new background color.
	 */
	public void setBackground(java.awt.Color newColor)
	{
		if (body!=null){
			body.setBackground(newColor);
		}
	}

	/**
	 * Enables or disables the component.
	 *
	 * @param enabled enabled state.
	 */
	public void setEnabled(boolean enabled)
	{
		if (body!=null){
			body.setEnabled(enabled);
		}
	}

	/**
	 * ActionListener interface for clicks on the Hide/Show and Close buttons.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(hdrButtonSH)) {
			// The body's enabled state tracks whether it is expanded, so collapse and expand
			// toggle on it.
			boolean b = body.isEnabled();
			if (b) {
				hdrButtonSH.setIcon(plus);
				body.setEnabled(false);
				body.setVisible(false);
				// When collapsed, the panel shrinks to the header's size.
				setSize(hdr.getSize());
			} else {
				hdrButtonSH.setIcon(minus);
				body.setEnabled(true);
				body.setVisible(true);
			}
		}

		if (e.getSource().equals(hdrButtonClose)) {
			PanelSettings ps = new PanelSettings(null);
			// Panel codes are 1-based indexes into PanelSettings.prefNames; a code of 0 or one
			// past the end throws an index error.
			ps.setPreferenceName(PanelSettings.prefNames[getPanelCode() - 1]);
			ps.setRow(0);
			// The home page settings table is created if missing, and this panel's entry is
			// replaced by row 0 settings before the table is saved and the panel hidden.
			StreamTable settingsTable = (StreamTable) prefs.getSetting("gui.home_page_manager", (Object) null);
			if (settingsTable == null)
				settingsTable = new StreamTable();
			settingsTable.put(ps.getPreferenceName(), ps.makeSettings());
			prefs.setSetting("gui.home_page_manager", settingsTable);
			setVisible(false);
		}
	}

	/**
	 * Retrieve panel code for this panel.
	 */
	public int getPanelCode()
	{
		return panelCode;
	}

	/**
	 * Get the current panel label.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Set a new title for the panel.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
		
	/**
	 * Change the hide/show button icon.
	 */
	public void setButtonSH(ImageIcon icon)
	{
		hdrButtonSH.setIcon(icon);
	}
		
	/**
	 * Change the close button icon.
	 */
	public void setButtonClose(ImageIcon icon)
	{
		hdrButtonClose.setIcon(icon);
	}
	
}
