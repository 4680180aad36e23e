/*
 * Scrollable vertical list of ModuleInfoPanel components that can be replaced as a whole while
 * keeping the user's scroll position. Panels are stacked one per grid row and stretched to the
 * width, with horizontal scrolling turned off.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ExtensionListView
  extends JPanel
{
  private List<ModuleInfoPanel> extensionPanels = new ArrayList<>();
  
  private JPanel listPanel;
  private JScrollPane scrollPane;

  public ExtensionListView(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    listPanel = new JPanel(new GridBagLayout());
    scrollPane = new JScrollPane(listPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // Each wheel or arrow step moves the view 20 pixels.
    scrollPane.getVerticalScrollBar().setUnitIncrement(20);
    add(scrollPane, GridC.getc(0,0).wxy(1, 1f).fillboth());
  }

  public void setExtensions(List<ModuleInfoPanel> extensionPanels) {
    this.extensionPanels = extensionPanels;
    // Saved before the rebuild so the view does not jump back to the top when the panels are
    // replaced.
    int vertScrollValue = scrollPane.getVerticalScrollBar().getValue();
    listPanel.removeAll();
    
    int y = 0;
    for(ModuleInfoPanel infoPanel : extensionPanels) {
      listPanel.add(infoPanel, GridC.getc(0, y++).wx(1f).fillboth());
    }
    // This zero-height strut takes all extra vertical weight, keeping the panels packed at the top
    // when they do not fill the view.
    listPanel.add(Box.createVerticalStrut(0), GridC.getc(0,y).wy(1f));
    listPanel.validate();
    
    // restore previous scroll value
    scrollPane.getVerticalScrollBar().setValue(vertScrollValue);
    scrollPane.validate();
  }

  public List<ModuleInfoPanel> getExtensions() {
    // Returns an unmodifiable copy, so callers cannot change the stored list; List.copyOf throws
    // if any element is null.
    return List.copyOf(extensionPanels);
  }
}
