/*
 * Builds the Budget Bars home panel: a header row with a clickable date-range label and a settings
 * button, and below it a single-column grid of the bar views the controller returns. The
 * constructor builds the fixed controls once. layoutUI rebuilds the grid from the controller's
 * current bar count and views. loadFromModel refreshes only the label text. Clicking the label
 * opens a popup with one DateRangeAction per key the controller offers. The controller supplies
 * every string, view and key and handles each user action, so the page keeps no model state of its
 * own.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.DateRangeAction;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.util.Platform;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

/**
 * Main Budget Bars UI.  Slave to controller.
 *
 */
public class BudgetBarHomePage extends JPanel {
  
  private final IBudgetBarController _controller;
  
  /**
   * Applied to the shared ToolTipManager on every layoutUI call, so it changes the dismiss delay
   * for all tooltips in the application, not just these bars.
   */
  private final int _toolTipDelay;  // in milliseconds
  
  private JPanel    _upperPanel;
  private JPanel _lowerPanel;
  private JLabel    _dateRangeLabel;
  
  public BudgetBarHomePage(IBudgetBarController controller, int toolTipDelay) {
    _controller  = controller;
    createControls();
    // Assigned after createControls, which is fine because only layoutUI reads it.
    _toolTipDelay = toolTipDelay;
  }
  
  /**
   * Reconstruct the visible elements 
   */
  public void layoutUI() {
    // On the first call neither panel is a child yet, and remove does nothing. Removing and
    // re-adding lets the method run repeatedly, with the lower panel re-added only after its
    // contents are rebuilt.
    remove(_upperPanel);
    remove(_lowerPanel);
    add(_upperPanel, BorderLayout.NORTH);
    final int rows = _controller.getBarCount();
    _lowerPanel.removeAll();
    // One row per bar with 6px horizontal and 8px vertical gaps. A count of zero is allowed
    // because the column count is 1, and it yields an empty panel.
    _lowerPanel.setLayout(new GridLayout(rows,1,6,8));
    for(int i = 0; i < rows; i++) {
      BudgetItemBarView view = _controller.getBarItem(i);
      // Null views are skipped, but the grid still reserves the requested row count, so skipped
      // entries leave empty rows at the bottom.
      if(view != null) {
        view.layoutUI();
        _lowerPanel.add(view);
      }
    }
    add(_lowerPanel, BorderLayout.CENTER);
    // Forces the rebuilt children to be laid out now rather than on the next layout pass.
    validate();
    ToolTipManager.sharedInstance().setDismissDelay(_toolTipDelay);
  }
  
  /**
   * Initialize the visible elements using data from the model 
   */
  public void loadFromModel() {
    String key = _controller.getDateRangeSelection();
    _dateRangeLabel.setText(_controller.getStr(key));
  }

  private void createControls() {
    // root panel
    setLayout(new BorderLayout());
    setOpaque(false);
    setBorder(PelnoviaLAF.homePageInsetBorder);
    
    // generate upper panel containing the date range label and the settings button
    _upperPanel = new JPanel(new BorderLayout());
    _upperPanel.setOpaque(false);
    _upperPanel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
    
    // Same key-to-text lookup that loadFromModel repeats later.
    final String dateRange = _controller.getStr(_controller.getDateRangeSelection());
    _dateRangeLabel  = new JLabel( dateRange );
    _dateRangeLabel.setOpaque(false);
    Image image = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", MDColors.getSingleton().defaultTextForeground);
    ImageIcon icon = new ImageIcon(image);
    _dateRangeLabel.setIcon(icon);
    // Final alias so the anonymous listener can pass the label as the popup's anchor.
    final JComponent dateParent = _dateRangeLabel;
    _dateRangeLabel.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e) {
        showDateRangeMenu( dateParent );
      }
    });
    _upperPanel.add(_dateRangeLabel, BorderLayout.WEST);

    // add settings button
    final PelnoviaGUI mdGui = _controller.getSettings().getMDGUI();
    final MDAction settingsAction = new MDAction(mdGui, "settings", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BudgetBarHomePage.this._controller.showSettingsDialog();
      }
    });

    final JButton button;
    // On macOS a plain JButton gets the Aqua "roundRect" client property. Other platforms use the
    // application's shared button-bar style.
    if(Platform.isMac()) {
      button = new JButton(settingsAction);
      button.putClientProperty("JButton.buttonType", "roundRect");
    } else {
      button = mdGui.makeButtonBarButton(settingsAction);
    }
    _upperPanel.add(button, BorderLayout.EAST);
    
    // panel containing the actual budget bars
   _lowerPanel = new JPanel();
    _lowerPanel.setOpaque(false);
  }

  // display date range menu
  private void showDateRangeMenu(JComponent dateParent) {
    final JPopupMenu menu = new JPopupMenu();
    // The menu is rebuilt on each click, so it always reflects the controller's current keys. Each
    // element is cast to String, so any other type throws ClassCastException.
    final List keys = _controller.getDateRangeKeys();
    for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
      final String key = (String) iterator.next();
      final JMenuItem item = new JMenuItem(new DateRangeAction(_controller, key));
      menu.add(item);
    }
    final Rectangle bounds = dateParent.getBounds();
    // Drops the popup just below the label: y equals the label's height in its own coordinates.
    menu.show(dateParent,0,(int)bounds.getHeight());
  }
}
