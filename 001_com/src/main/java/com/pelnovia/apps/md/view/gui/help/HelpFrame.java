/*
 * Hosts a help pane in a secondary window. The window title and the help resource directory come
 * from the GUI's string table, and the pane opens at the requested section. Later section requests
 * go to the same pane, so they become part of its back and forward history.
 */
package com.pelnovia.apps.md.view.gui.help;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;

public class HelpFrame extends SecondaryFrame {

	public static final String CONTENTS_SECTION = "index.html";
	public static final String INDEX_SECTION = "ind.html";
	public static final String STATUS_SECTION = "http://updates.example/synch/status.html";
	public static final String INTRO_SECTION = "begin.html";
	public static final String SHORTCUTS_SECTION = "shortcuts.html";
	public static final String TITLE = "Pelnovia 2024.4 (5253)";
	public static final String FOOTER_PAGE = "footer.html";

	private HelpPane helpPane;


	public HelpFrame(PelnoviaGUI mdGUI, String section) {
		super(mdGUI,mdGUI.getStr("help_win_title"));

		//load the help html
		String helpHomeDir = mdGUI.getStr("help_dir");
		helpPane = new HelpPane(mdGUI,helpHomeDir,section);
		getContentPane().add(helpPane);

		//setup window
		AwtUtil.setupWindow(this, 600, 450, 4);
	}


	/**
	 * The help window shows no account, so it always reports none.
	 */
	public Account getSelectedAccount() { return null; }

	/**
	 * Resolves the section against the page shown now and records the move in the pane's history.
	 */
	public void showSection(String section) { helpPane.gotoURL(section); }

}
