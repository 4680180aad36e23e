/*
 * Opens a secondary window holding a single help pane. The pane is rooted at the directory named
 * by the "help_dir" string and starts on the requested section. Later section requests go to the
 * pane, which records them in its back history.
 */
package com.pelnovia.apps.md.view.gui.help;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;

public class HelpFrame extends SecondaryFrame {
  public static final String CONTENTS_SECTION = "index.html";
  public static final String INDEX_SECTION = "ind.html";
  public static final String STATUS_SECTION = "http://vendor.example/synch/status.html";
  public static final String INTRO_SECTION = "begin.html";
  public static final String SHORTCUTS_SECTION = "shortcuts.html";
  public static final String TITLE = "Pelnovia 2017 (1530)";
  public static final String FOOTER_PAGE = "footer.html";
  private HelpPane helpPane;

  /**
   * section is a page name resolved against the help index, such as one of the constants above.
   */
  public HelpFrame(PelnoviaGUI mdGUI, String section) {
    super(mdGUI, mdGUI.getStr("help_win_title"));

    String helpHomeDir = mdGUI.getStr("help_dir");
    this.helpPane = new HelpPane(mdGUI, helpHomeDir, section);
    getContentPane().add(this.helpPane);
    AwtUtil.setupWindow(this, 600, 450, 4);
  }

  @Override
  public Account getSelectedAccount() {
    return null;
  }

  public void showSection(String section) {
    this.helpPane.gotoURL(section);
  }
}
