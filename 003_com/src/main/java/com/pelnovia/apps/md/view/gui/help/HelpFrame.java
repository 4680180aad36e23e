/*
 * Shows the help pages in a secondary window built around a single HelpPane. The constructor reads
 * the window title and the help directory from the GUI's string table, builds the pane at the
 * requested section and sizes the window. showSection later sends a section name to the pane,
 * which resolves it against the page it is showing.
 */
package com.pelnovia.apps.md.view.gui.help;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;

/**
 * Help Frame
 */
public class HelpFrame extends SecondaryFrame {
  
  public static final String CONTENTS_SECTION      ="index.html";
  public static final String INDEX_SECTION         ="ind.html";
  public static final String STATUS_SECTION        ="http://vendor.example/synch/app/status.html";
  public static final String INTRO_SECTION         ="begin.html";
  public static final String SHORTCUTS_SECTION     ="shortcuts.html";
  public static final String TITLE                 ="Pelnovia 2020.2 (1929)";
  public static final String FOOTER_PAGE           ="footer.html";

  private HelpPane helpPane;
  
  /** Creates a new instance of HelpFrame */
  public HelpFrame(PelnoviaGUI mdGUI, String section) {    
    super(mdGUI, mdGUI.getStr("help_win_title"));
    String helpHomeDir=mdGUI.getStr("help_dir");
    helpPane=new HelpPane(mdGUI, helpHomeDir, section);
    getContentPane().add(helpPane);
    AwtUtil.setupWindow(this, 600, 450, 4);
  }
  
  /**
   * No account is linked to this window, so callers always get null.
   */
  public Account getSelectedAccount() { return null; }
  
  public void showSection(String section) {
    // The section is resolved against the page currently shown. If it fails, gotoURL prints the
    // error and returns false, and that result is dropped here.
    helpPane.gotoURL(section);
    
  }
  
  
}
