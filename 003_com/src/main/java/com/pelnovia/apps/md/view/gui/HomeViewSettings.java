/*
 * Lets the user arrange home page views into a left column, a right column and a pool of available
 * items, and stores that arrangement in preferences. setFields fills the three list models from
 * saved ID vectors through a ViewFactory and puts every remaining view into a column. The buttons
 * then move or reorder selected entries through actionPerformed, moveView and shiftView. Those two
 * helpers set the configured flag, and saveFields writes the three ID vectors back only when it is
 * set, so opening and closing the panel without pressing a button leaves the stored layout
 * untouched.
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

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class HomeViewSettings
  extends JPanel
  implements ActionListener
{
  private PelnoviaGUI mdGUI = null;
  private JList unusedList = null;
  private JList leftList = null;
  private JList rightList = null;
  /**
   * The models hold HomePageView objects, not IDs; IDs appear only when reading and writing
   * preferences.
   */
  private DefaultListModel unusedModel = null;
  private DefaultListModel leftModel = null;
  private DefaultListModel rightModel = null;
  private JButton leftAddButton = null;
  private JButton rightAddButton = null;
  private JButton leftRemButton = null;
  private JButton rightRemButton = null;
  private JButton moveRightButton = null;
  private JButton moveLeftButton = null;
  private JButton leftUpButton = null;
  private JButton leftDownButton = null;
  private JButton rightUpButton = null;
  private JButton rightDownButton = null;
  /**
   * Becomes true on the first press of any add, remove, move, up or down button, even a press that
   * changes nothing, and is never reset; saveFields writes nothing while it is false.
   */
  private boolean configured = false;
  
  HomeViewSettings(PelnoviaGUI mdGUI)
  {
    this.mdGUI = mdGUI;
    
    PelnoviaLAF.fixForMac(this);
    // The same GridBagLayout instance is used as the layout of this panel and of the left, center
    // and right subpanels built below.
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);
    setBorder(new EmptyBorder(10, 10, 10, 10));
    
    this.leftAddButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("add")));
    this.rightAddButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("add")));
    this.leftRemButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("remove")));
    this.rightRemButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("remove")));
    this.moveRightButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("move_right_item")));
    this.moveLeftButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("move_left_item")));
    this.leftUpButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("up")));
    this.rightUpButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("up")));
    this.leftDownButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("down")));
    this.rightDownButton = PelnoviaLAF.fixForMac(new JButton(mdGUI.getStr("down")));

    int rows = 0;

    this.unusedModel = new DefaultListModel();
    this.unusedList = new JList(this.unusedModel);

    this.leftModel = new DefaultListModel();
    this.leftList = new JList(this.leftModel);
    this.rightModel = new DefaultListModel();
    this.rightList = new JList(this.rightModel);


    JTextPanel descPanel = new JTextPanel(mdGUI.getStr("home_view_config_desc"));
    add(descPanel, AwtUtil.getConstraints(0, rows++, 1.0F, 0.0F, 1, 1, true, false));
    add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, rows++, 0.0F, 0.0F, 1, 1, false, false));
    
    JLabel label = new JLabel(mdGUI.getStr("avail_items"));
    add(label, AwtUtil.getConstraints(0, rows++, 1.0F, 0.0F, 1, 1, true, false));
    JScrollPane pane = new JScrollPane(this.unusedList);
    add(pane, AwtUtil.getConstraints(0, rows++, 1.0F, 1.0F, 1, 1, true, true));

    JPanel leftPanel = PelnoviaLAF.fixForMac(new JPanel(gridbag));
    JPanel centerPanel = PelnoviaLAF.fixForMac(new JPanel(gridbag));
    JPanel rightPanel = PelnoviaLAF.fixForMac(new JPanel(gridbag));
    // GridLayout(1, 3) gives the left list, the center move buttons and the right list equal
    // widths.
    JPanel bottomPanel = PelnoviaLAF.fixForMac(new JPanel(new GridLayout(1, 3)));
    bottomPanel.add(leftPanel);
    bottomPanel.add(centerPanel);
    bottomPanel.add(rightPanel);
    add(bottomPanel, AwtUtil.getConstraints(0, rows++, 1.0F, 1.0F, 1, 1, true, true));
    
    int rows2 = 0;
    
    leftPanel.add(this.leftAddButton, AwtUtil.getConstraints(0, rows2, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    leftPanel.add(this.leftRemButton, AwtUtil.getConstraints(1, rows2++, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    JScrollPane leftScroll = new JScrollPane(this.leftList);
    leftPanel.add(leftScroll, AwtUtil.getConstraints(0, rows2++, 1.0F, 1.0F, 2, 1, true, true));
    
    leftPanel.add(this.leftUpButton, AwtUtil.getConstraints(0, rows2, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    leftPanel.add(this.leftDownButton, AwtUtil.getConstraints(1, rows2, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    
    rows2 = 0;
    centerPanel.setBorder(PelnoviaLAF.emptyBorder);
    
    centerPanel.add(this.moveLeftButton, AwtUtil.getConstraints(0, rows2++, 1.0F, 1.0F, 1, 1, false, false));
    // rows2 is 1 after the increment above, so moveRightButton goes to row 2 and leaves row 1
    // empty between the two move buttons.
    centerPanel.add(this.moveRightButton, AwtUtil.getConstraints(0, rows2 + 1, 1.0F, 1.0F, 1, 1, false, false));
    
    rows2 = 0;
    rightPanel.add(this.rightAddButton, AwtUtil.getConstraints(0, rows2, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    rightPanel.add(this.rightRemButton, AwtUtil.getConstraints(1, rows2++, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    JScrollPane rightScroll = new JScrollPane(this.rightList);
    rightPanel.add(rightScroll, AwtUtil.getConstraints(0, rows2++, 1.0F, 1.0F, 2, 1, true, true));
    
    rightPanel.add(this.rightUpButton, AwtUtil.getConstraints(0, rows2, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    rightPanel.add(this.rightDownButton, AwtUtil.getConstraints(1, rows2, 1.0F, 0.0F, 1, 1, true, false, 10, 10));
    
    // All ten buttons report to this panel, and actionPerformed tells them apart by identity.
    this.leftAddButton.addActionListener(this);
    this.rightAddButton.addActionListener(this);
    this.leftRemButton.addActionListener(this);
    this.rightRemButton.addActionListener(this);
    this.moveRightButton.addActionListener(this);
    this.moveLeftButton.addActionListener(this);
    this.leftUpButton.addActionListener(this);
    this.rightUpButton.addActionListener(this);
    this.leftDownButton.addActionListener(this);
    this.rightDownButton.addActionListener(this);
  }
  
  /**
   * Rebuilds all three models from scratch, so calling it again discards moves that were not
   * saved. A missing preference vector counts as empty, and any ID for which viewForID returns
   * null is dropped.
   */
  public void setFields(UserPreferences prefs)
  {
    this.leftModel.clear();
    this.rightModel.clear();
    this.unusedModel.clear();
    StreamVector leftVect = prefs.getVectorSetting("gui.home.lefties", null);
    if (leftVect == null)
    {
      leftVect = new StreamVector();
    }
    StreamVector rightVect = prefs.getVectorSetting("gui.home.righties", null);
    if (rightVect == null)
    {
      rightVect = new StreamVector();
    }
    StreamVector unusedVect = prefs.getVectorSetting("gui.home.unused", null);
    if (unusedVect == null)
    {
      unusedVect = new StreamVector();
    }
    ViewFactory factory = new ViewFactory(this.mdGUI.getMain(), this.mdGUI);
    Enumeration views = leftVect.elements();
    while (views.hasMoreElements())
    {
      HomePageView view = factory.viewForID(String.valueOf(views.nextElement()));
      if (view != null) {
        this.leftModel.addElement(view);
      }
    }
    views = rightVect.elements();
    while (views.hasMoreElements())
    {
      HomePageView view = factory.viewForID(String.valueOf(views.nextElement()));
      if (view != null) {
        this.rightModel.addElement(view);
      }
    }
    views = unusedVect.elements();
    while (views.hasMoreElements())
    {
      HomePageView view = factory.viewForID(String.valueOf(views.nextElement()));
      if (view != null) {
        this.unusedModel.addElement(view);
      }
    }
    // views not yet placed in any list are distributed between the two columns
    for (HomePageView view : factory.getAllViews())
    {
      if ((!this.leftModel.contains(view)) && (!this.rightModel.contains(view)) && (!this.unusedModel.contains(view))) {
        // If one column is empty and the other holds more than one view, the new view joins the
        // populated column; otherwise it goes to the shorter column, with ties going right.
        // Examples: left 2 and right 0 adds to left; left 1 and right 1 adds to right; left 1 and
        // right 0 adds to right; left 1 and right 3 adds to left.
        int rsz = this.rightModel.size();
        int lsz = this.leftModel.size();
        if ((rsz <= 0) && (lsz > 1)) {
          this.leftModel.addElement(view);
        } else if ((lsz <= 0) && (rsz > 1)) {
          this.rightModel.addElement(view);
        } else if (lsz < rsz) {
          this.leftModel.addElement(view);
        } else {
          this.rightModel.addElement(view);
        }
      }
    }
    // The factory is released only after every view has been looked up and placed.
    factory.goneAway();
  }
  
  /**
   * Writes each model's view IDs, in list order, under its own key and marks gui.home.configured
   * true. It returns without writing anything unless a button was pressed since this panel was
   * created.
   */
  public void saveFields(UserPreferences prefs)
  {
    if (!this.configured) {
      return;
    }
    StreamVector vect = new StreamVector();
    Enumeration elements = this.unusedModel.elements();
    while (elements.hasMoreElements()) {
      vect.addElement(((HomePageView)elements.nextElement()).getID());
    }
    prefs.setSetting("gui.home.unused", vect);
    vect = new StreamVector();
    elements = this.leftModel.elements();
    while (elements.hasMoreElements()) {
      vect.addElement(((HomePageView)elements.nextElement()).getID());
    }
    prefs.setSetting("gui.home.lefties", vect);
    vect = new StreamVector();
    elements = this.rightModel.elements();
    while (elements.hasMoreElements()) {
      vect.addElement(((HomePageView)elements.nextElement()).getID());
    }
    prefs.setSetting("gui.home.righties", vect);
    
    prefs.setSetting("gui.home.configured", true);
  }
  
  /**
   * Add buttons move entries from the available list into a column, remove buttons move them back,
   * and the center buttons move entries between the columns; up and down shift an entry one place
   * within its column.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == this.leftAddButton) {
      moveView(this.unusedList, this.unusedModel, this.leftList, this.leftModel);
    } else if (src == this.rightAddButton) {
      moveView(this.unusedList, this.unusedModel, this.rightList, this.rightModel);
    } else if (src == this.rightRemButton) {
      moveView(this.rightList, this.rightModel, this.unusedList, this.unusedModel);
    } else if (src == this.leftRemButton) {
      moveView(this.leftList, this.leftModel, this.unusedList, this.unusedModel);
    } else if (src == this.moveRightButton) {
      moveView(this.leftList, this.leftModel, this.rightList, this.rightModel);
    } else if (src == this.moveLeftButton) {
      moveView(this.rightList, this.rightModel, this.leftList, this.leftModel);
    } else if (src == this.leftUpButton) {
      shiftView(this.leftList, this.leftModel, -1);
    } else if (src == this.rightUpButton) {
      shiftView(this.rightList, this.rightModel, -1);
    } else if (src == this.leftDownButton) {
      shiftView(this.leftList, this.leftModel, 1);
    } else if (src == this.rightDownButton) {
      shiftView(this.rightList, this.rightModel, 1);
    }
  }
  
  /**
   * Moves the selected entry, or the lowest selected index when several are selected, one place up
   * (-1) or down (+1) within the same list.
   */
  private void shiftView(JList list, DefaultListModel model, int direction)
  {
    // The flag is set before the checks, so a press with nothing selected, or at the end of the
    // list, still enables saving.
    this.configured = true;
    
    int selected = list.getSelectedIndex();
    int newIndex = selected + direction;
    if (selected < 0) {
      return;
    }
    // Example: with three entries and index 2 selected, moving down gives newIndex 3, past the
    // last index 2, so nothing changes.
    if ((newIndex < 0) || (newIndex > model.getSize() - 1)) {
      return;
    }
    Object obj = model.remove(selected);
    if (obj != null) {
      model.insertElementAt(obj, newIndex);
    }
    // Keeping the moved entry selected lets repeated presses keep moving it.
    list.setSelectedIndex(newIndex);
  }
  
  /**
   * Appends each selected value of the source list to the end of the target model, in the order
   * getSelectedValues returns them, and removes it from the source. The array is captured before
   * the loop, so selection changes made inside the loop do not change which items move.
   */
  private void moveView(JList fromList, DefaultListModel fromModel, JList toList, DefaultListModel toModel)
  {
    this.configured = true;
    
    Object[] items = fromList.getSelectedValues();
    if (items != null) {
      for (int i = 0; i < items.length; i++)
      {
        toModel.addElement(items[i]);
        // This selects and scrolls to the moved item in the target; with several items, each call
        // replaces the previous selection, so the last item moved stays selected.
        toList.setSelectedValue(items[i], true);
        // The index is read before removal, so afterwards it points at the entry that followed the
        // moved one. Example: with source A, B, C and B moved, index 1 now holds C, and C is
        // selected; moving C instead leaves index 2 past the new size 2, so nothing is selected.
        int fromIdx = fromModel.indexOf(items[i]);
        fromModel.removeElement(items[i]);
        if ((fromIdx >= 0) && (fromIdx < fromModel.size())) {
          fromList.setSelectedIndex(fromIdx);
        }
      }
    }
  }
}
