package com.pelnovia.apps.md.view.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
  A disposable panel is a panel that can be released when the user is done with it.
*/
public abstract class DisposablePanel extends JPanel
{

   /**
    * Creates a new <code>DisposablePanel</code> object with a
    * <code>FlowLayout</code> manager.
    */
   public DisposablePanel() {
      super();
   }

   /**
    * Creates a new <code>DisposablePanel</code> with a layout manager.
    */
   public DisposablePanel(LayoutManager layoutManager) {
      super(layoutManager);
   }

   /**
    Called when the panel is coming into view.
  */
   public abstract void activate();
   /**
    * Returns the panel's name.
    */
   public abstract String getName();
   /**
    Called when the panel is going away.  Return true if allowed; otherwise,
    return false.
  */
   public abstract boolean goingAway();
   /**
    Called when the panel has gone away.
  */
   public abstract void goneAway();
   
   /**
    * Each panel must supply a URI identifying it.
    */
   public abstract String getURI();

}
