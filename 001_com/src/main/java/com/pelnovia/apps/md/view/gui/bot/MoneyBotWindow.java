/*
 * Hosts a PythonRunner panel in a secondary window titled with the GUI's devcon string. The window
 * is sized 1600x950 and remembers its size and location under mbot keys. showBotView builds the
 * window, shows it and moves focus to the snippet area. On close, goingAway needs the superclass
 * to agree, then stores window settings and lets the panel refuse; goneAway passes teardown on to
 * the panel.
 */
package com.pelnovia.apps.md.view.gui.bot;

import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.apps.md.view.gui.python.PythonRunner;

import java.awt.Dimension;

public class MoneyBotWindow extends SecondaryFrame implements Runnable {

	private PythonRunner pythonPanel;

	/**
	 * Private, so windows are created through showBotView.
	 */
	private MoneyBotWindow(PelnoviaGUI mdGUI) {
		super(mdGUI, mdGUI.strings().devcon);
		setUsesDataFile(false);
		
		// our internal panel
		pythonPanel = new PythonRunner(mdGUI);
		setContentPane(pythonPanel);
		
		mdGUI.adjustWindow(this, null, new Dimension(1600, 950), "developer_console", null);
    	setRememberSizeLocationKeys("mbot.size", "mbot.loc", new Dimension(1600, 950));

		pythonPanel.filenameWasUpdated();
	}

	public PythonRunner getPythonPanel() {
		return pythonPanel;
	}

	public boolean goingAway() {
		if(!super.goingAway()) {
			return false;
		}
		// Settings are stored before the panel's own check, so they are saved even if the panel
		// then refuses to close.
		mdGUI.storeWindowSettings(this, "developer_console");
		if(pythonPanel!=null)
			return pythonPanel.goingAway();
		return true;
	}

	public void goneAway() {
		super.goneAway();
		if(pythonPanel!=null)
			pythonPanel.goneAway();
	}

	private void log(String logStr) {
		AppDebug.ALL.log(logStr);
	}

	static public void showBotView(PelnoviaGUI mdGUI) {
	    MoneyBotWindow botView = new MoneyBotWindow(mdGUI);
	    botView.setVisible(true);
	    botView.getPythonPanel().focusOnSnippetArea();
	}

	@Override
	public void run() {
		this.setPreferredSize(new Dimension(1600, 950));
		pack();
		this.setVisible(true);
	}

}
