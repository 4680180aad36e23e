/*
 * Lets the user arrange home page views into three lists: available (unused), left column and
 * right column. setFields clears the lists and reloads them from three saved ID vectors in the
 * preferences, using ViewFactory to turn each ID into a view object; any view the factory knows
 * that no saved list mentions is placed into one of the columns. Button clicks go through
 * actionPerformed to moveView, which transfers selections between lists, or to shiftView, which
 * reorders one column; both set the configured flag. saveFields writes the three lists back as ID
 * vectors, and the configured marker, only after at least one such click, so opening and closing
 * the panel leaves the stored layout untouched.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.ViewFactory;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * This panel allows users to configure the home page - by adding, removing and shuffling around views.
 */
public class HomeViewSettings extends JPanel implements ActionListener {

	/**
	 * Source of localized strings and of the objects the ViewFactory needs.
	 */
	private PelnoviaGUI mdGUI;
	
	/**
	 * Each list displays the DefaultListModel of the same prefix; the models hold HomePageView
	 * objects, not IDs.
	 */
	private JList unusedList, leftList, rightList;
	private DefaultListModel unusedModel, leftModel, rightModel;
	private JButton 
		leftAddButton, rightAddButton,
		leftRemButton, rightRemButton, 
		moveRightButton, moveLeftButton,
		leftUpButton, leftDownButton,
		rightUpButton, rightDownButton;
	
	/**
	 * Stays false until moveView or shiftView runs; saveFields skips all writes while it is false,
	 * and setFields never resets it.
	 */
	private boolean configured = false;
	
	/**
	 * Builds the layout with all three lists empty; they are filled only when setFields is called.
	 */
	HomeViewSettings(PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;
		PelnoviaLAF.fixForMac(this);
		// setup GUI
		GridBagLayout gridbag = new GridBagLayout();
		// The same GridBagLayout instance is also handed to the three column panels below;
		// GridBagLayout keeps constraints per component, so one instance serves several
		// containers.
		setLayout(gridbag);
		setBorder(new EmptyBorder(10,10,10,10));
		
		leftAddButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("add")));
		rightAddButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("add")));
		leftRemButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("remove")));
		rightRemButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("remove")));
		moveRightButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("move_right_item")));
		moveLeftButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("move_left_item")));		
		leftUpButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("up")));
		rightUpButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("up")));
		leftDownButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("down")));
		rightDownButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("down")));
		
		unusedModel = new DefaultListModel();
		leftModel = new DefaultListModel();
		rightModel = new DefaultListModel();
		unusedList = new JList(unusedModel);
		leftList = new JList(leftModel);
		rightList = new JList(rightModel);
		
		JTextPanel descPanel = new JTextPanel(mdGUI.getStr("home_view_config_desc"));

		// Rows of the outer panel: description, spacer, label, available list and then the
		// three-column bottom panel, each taking the next y.
		int y=0;
		add(descPanel, AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 1 ,1, true, false));
		add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 1, 1, false, false));
		
		add(new JLabel(mdGUI.getStr("avail_items")), AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 1 ,1, true, false));
		add(new JScrollPane(unusedList), AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 1 ,1, true, true));
		JPanel leftPanel = PelnoviaLAF.fixForMac(new JPanel(gridbag));
		JPanel centerPanel = PelnoviaLAF.fixForMac(new JPanel(gridbag));
		JPanel rightPanel = PelnoviaLAF.fixForMac(new JPanel(gridbag));
		// GridLayout(1, 3) gives the left list, the move buttons and the right list equal widths.
		JPanel bottomPanel = PelnoviaLAF.fixForMac(new JPanel(new GridLayout(1, 3)));
		bottomPanel.add(leftPanel); bottomPanel.add(centerPanel); bottomPanel.add(rightPanel);
		add(bottomPanel, AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 1 ,1, true, true));
		
		y=0;
		leftPanel.add(leftAddButton, AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		leftPanel.add(leftRemButton, AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		leftPanel.add(new JScrollPane(leftList), AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 2 ,1, true, true));
		leftPanel.add(leftUpButton, AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		leftPanel.add(leftDownButton, AwtUtil.getConstraints(1, y, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		
		y=0;
		centerPanel.setBorder(PelnoviaLAF.emptyBorder);
		centerPanel.add(moveLeftButton, AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 1 ,1, false, false));
		centerPanel.add(moveRightButton, AwtUtil.getConstraints(0, y+1, 1.0f, 1.0f, 1 ,1, false, false));
			
		y=0;
		rightPanel.add(rightAddButton, AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		rightPanel.add(rightRemButton, AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		rightPanel.add(new JScrollPane(rightList), AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 2 ,1, true, true));
		rightPanel.add(rightUpButton, AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1 ,1, true, false, 10, 10));
		rightPanel.add(rightDownButton, AwtUtil.getConstraints(1, y, 1.0f,0.0f, 1 ,1, true, false, 10, 10));
		
		// This panel is the single listener for all ten buttons, and actionPerformed tells them
		// apart by the event source.
		leftAddButton.addActionListener(this);
		rightAddButton.addActionListener(this);
		leftRemButton.addActionListener(this);
		rightRemButton.addActionListener(this);
		moveRightButton.addActionListener(this);
		moveLeftButton.addActionListener(this);
		leftUpButton.addActionListener(this);
		rightUpButton.addActionListener(this);
		leftDownButton.addActionListener(this);
		rightDownButton.addActionListener(this);
		
	}
	
	/**
	 * Clearing all three models first means a repeated call replaces rather than appends.
	 */
	public void setFields(UserPreferences prefs) {
		leftModel.clear();
		rightModel.clear();
		unusedModel.clear();
		
		// A missing setting falls back to an empty vector, so a fresh profile ends up with every
		// view handled by the distribution loop below.
		StreamVector leftVect = prefs.getVectorSetting("gui.home.lefties", null);
		if(leftVect==null) {
			leftVect = new StreamVector();
		}
		StreamVector rightVect = prefs.getVectorSetting("gui.home.righties", null);
		if(rightVect==null) {
			rightVect = new StreamVector();
		}
		StreamVector unusedVect = prefs.getVectorSetting("gui.home.unused", null);
		if(unusedVect==null) {
			unusedVect = new StreamVector();
		}
		
		ViewFactory factory = new ViewFactory(mdGUI.getMain(),mdGUI);
		// iterate over all the left view names to create the new objects
		Iterator it = leftVect.iterator();
		while(it.hasNext()) {
			Object viewID = it.next();
			// IDs for which viewForID returns null are dropped, so a stored ID the factory no
			// longer knows vanishes on the next save.
			HomePageView view = factory.viewForID(String.valueOf(viewID));
			if(view!=null) leftModel.addElement(view);
		}
		// iterate over all the right view names to create the new objects
		it = rightVect.iterator();
		while(it.hasNext()) {
			Object viewID = it.next();
			HomePageView view = factory.viewForID(String.valueOf(viewID));
			if(view!=null) rightModel.addElement(view);
		}
		// iterate over all unused views
		it = unusedVect.iterator();
		while(it.hasNext()) {
			Object viewID = it.next();
			HomePageView view = factory.viewForID(String.valueOf(viewID));
			if(view!=null) unusedModel.addElement(view);
		}
		// add any views that are not in any of the saved lists
		Iterator iter = factory.getAllViews().iterator();
		while(iter.hasNext()) {
			HomePageView view = (HomePageView)iter.next();
			// contains compares by equals, so this check depends on views from viewForID matching
			// those from getAllViews.
			if(leftModel.contains(view) || rightModel.contains(view) || unusedModel.contains(view)) continue;
			// otherwise add it to the shorter list, unless one of the lists has been left empty
			int rsz = rightModel.size();
			int lsz = leftModel.size();
			if(rsz<=0 && lsz>1) { leftModel.addElement(view); }
			else if(lsz<=0 && rsz>1) { rightModel.addElement(view); }
			else if(lsz<rsz) leftModel.addElement(view);
			else rightModel.addElement(view);
		}
	}
	
	/**
	 * IDs are written under the same three keys setFields reads, so a save followed by setFields
	 * rebuilds the same order.
	 */
	public void saveFields(UserPreferences prefs) {
		if(!configured) {
			return;
		}
		
		StreamVector vect = new StreamVector();
		Enumeration elements = unusedModel.elements(); 
		while(elements.hasMoreElements()) {
			vect.addElement(((HomePageView)elements.nextElement()).getID());
		}
		prefs.setSetting("gui.home.unused", vect);
		
		vect = new StreamVector();
		elements = leftModel.elements(); 
		while(elements.hasMoreElements()) {
			vect.addElement(((HomePageView)elements.nextElement()).getID());
		}
		prefs.setSetting("gui.home.lefties", vect);
		
		vect = new StreamVector();
		elements = rightModel.elements(); 
		while(elements.hasMoreElements()) {
			vect.addElement(((HomePageView)elements.nextElement()).getID());
		}
		prefs.setSetting("gui.home.righties", vect);
		
		// Written only after the three lists, and only when the user has made an edit.
		prefs.setSetting("gui.home.configured", true);
	}
	
	/**
	 * Add moves from unused to a column, remove moves back to unused, move-left and move-right
	 * cross columns, and up and down reorder in place.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if(src==leftAddButton) { moveView(unusedList, unusedModel, leftList, leftModel); }
		else if(src==rightAddButton) { moveView(unusedList, unusedModel, rightList, rightModel); }
		else if (src == rightRemButton) { moveView(rightList, rightModel, unusedList, unusedModel); }
		else if(src==leftRemButton) { moveView(leftList, leftModel, unusedList, unusedModel); }
		else if(src==moveRightButton) { moveView(leftList, leftModel, rightList, rightModel); }
		else if(src==moveLeftButton) { moveView(rightList, rightModel, leftList, leftModel); }
		else if(src==leftUpButton) { shiftView(leftList, leftModel, -1); }
		else if(src==rightUpButton) { shiftView(rightList, rightModel, -1); }
		else if(src==leftDownButton) { shiftView(leftList, leftModel, 1); }
		else if(src==rightDownButton) { shiftView(rightList, rightModel, 1); }
	}
	
	/**
	 * Direction is -1 for up and 1 for down; with nothing selected, or at the first row going up
	 * or the last row going down, the list is left as it was.
	 */
	private void shiftView(JList list, DefaultListModel model, int direction) {
		configured = true;
		int selected = list.getSelectedIndex();
		int newIndex = selected+direction;
		if(selected<0) {
			return;
		}
		if(newIndex<0 || newIndex>model.getSize()-1) {
			return;
		}
		// Remove then insert at the neighbouring index swaps the item with its neighbour;
		// reselecting newIndex lets repeated clicks keep moving the same item.
		Object obj = model.remove(selected);
		if(obj!=null) {
			model.insertElementAt(obj, newIndex);
		}
		list.setSelectedIndex(newIndex);
	}
	
	/**
	 * Handles multiple selection: items are captured first, then each is appended to the target,
	 * selected there and removed from the source.
	 */
	private void moveView(JList fromList, DefaultListModel fromModel, JList toList, DefaultListModel toModel) {
		configured = true;
		Object[] items = fromList.getSelectedValues();
		if(items!=null) {
			for(int i=0; i<items.length; i++) {
				toModel.addElement(items[i]);
				toList.setSelectedValue(items[i], true);
				int fromIdx = fromModel.indexOf(items[i]);
				fromModel.removeElement(items[i]);
				// Keeps a selection at the vacated index: source A,B,C with B moved becomes A,C
				// with C selected, while moving the last item C leaves no index 2 and so changes
				// nothing.
				if(fromIdx>=0 && fromIdx<fromModel.size()) {
					fromList.setSelectedIndex(fromIdx);
				}
			}
		}
	}
	
	
}
