package com.pelnovia.apps.md.view.gui.dashboard;

import javax.swing.JComponent;

/**
 * A view that the dashboard can show. It is told through setActive when it starts or stops being
 * shown.
 */
public interface DashboardItem {
	  /** @return the Component that represents this item's appearance */
	  public JComponent getComponent();
	  
	  /** indicates whether or not this item is really being shown right now */
	  public void setActive( boolean isActive );
}
