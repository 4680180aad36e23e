/*
 * Mac support through the MRJ handler API. The constructor works out two folders under the user's
 * home: a legacy ~/.pelnovia and Library/Application Support/Pelnovia. initHelper runs from
 * PlatformHelper.init after mainApp is set, and does nothing in applet mode. Otherwise it renames
 * the legacy folder to the new one when only the legacy one exists. It then turns on the screen
 * menu bar properties and registers one MacHandler for open, about, quit and preferences events.
 * The root and documents paths both come from baseFolder, so they follow whatever the migration
 * step decided.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;

import java.io.File;
import java.util.Properties;

public class MacHelper extends PlatformHelper
{
	/**
	 * baseFolder is the root that getRootPath reports; it is reset to the legacy folder if the
	 * migration step throws.
	 */
	private File baseFolder = null, oldBaseFolder = null;

	public MacHelper()
	{
		String userHome=System.getProperty("user.home");
		oldBaseFolder = new File(userHome+File.separator+".pelnovia");	
		baseFolder = new File(userHome+File.separator+"Library"+File.separator+"Application Support"+File.separator+"Pelnovia");
	}
	
	public void initHelper()
	{
		System.err.println("Loading legacy MacHelper.  Must be an old system?");
		// Skipped when the execution mode is EXEC_MODE_APPLET; otherwise the folder migration and Mac menu setup
		// both run.
		if(mainApp.getExecutionMode()!=Main.EXEC_MODE_APPLET) {
			try {
				// The rename is tried only when the new folder is absent and the legacy one
				// exists; if renameTo returns false, nothing is logged and baseFolder keeps the
				// new path.
				if(!baseFolder.exists() && oldBaseFolder.exists() && oldBaseFolder.renameTo(baseFolder)) {
					System.err.println("Migration success! "+oldBaseFolder.getAbsolutePath()+" -> "+baseFolder.getAbsolutePath());
				}
			}
			catch(Throwable t) {
				System.err.println("Migration Error: "+t);
				t.printStackTrace(System.err);
				// After an exception the legacy folder becomes the root, so settings already
				// stored there are still found.
				baseFolder = oldBaseFolder;
			}
			
			try {				
				Properties props=System.getProperties();	
				String platform = System.getProperty("os.name", "");
				
				// handy trick to tell the Mac OS X Java implementation to do your menu and title bar lookand feel
				props.put("com.apple.macos.useScreenMenuBar", "true");
				props.put("apple.laf.useScreenMenuBar", "true");
				props.put("apple.awt.showGrowBox", "true");

				// System.getProperties returns the live system Properties object, so the puts
				// above already take effect; this stores that same object again.
				System.setProperties(props);
				MacHandler handler = new MacHandler();
				MRJApplicationUtils.registerOpenDocumentHandler(handler);
				MRJApplicationUtils.registerAboutHandler(handler);
				MRJApplicationUtils.registerQuitHandler(handler);
				MRJApplicationUtils.registerPrefsHandler(handler);
				
				// This runs after setProperties, but props is still the live object, so the key is
				// visible through System.getProperty; for example, "Mac OS X" upper-cased contains
				// "OS X".
				if (platform.toUpperCase().indexOf("OS X")>=0) props.put("pelnovia.hide_quit_menu", "true");
			}
			catch (Throwable t) {
				System.err.println("error initializing mac-specific environment: "+t);
				t.printStackTrace();
			}
		}
	}

	public boolean isSandboxed() { return false; }
	public boolean isConstrainedToSandbox() { return false; }
    public boolean getUserCanChooseBrowser() { return false; }

    /**
     * Returns true once MRJFileUtils.openURL returns; any Throwable is logged and gives false,
     * without trying the base class fallbacks.
     */
    public boolean openURL(String url) {
        try {
            MRJFileUtils.openURL(url);
            return true;
        } catch(Throwable t) {
            System.err.println("error trying to open URL: "+url+"\n "+t);
        }
        return false;
    }	
	
	/**
	 * Each event is turned into an internal Pelnovia URL; events that arrive before init() set
	 * mainApp are dropped.
	 */
	private class MacHandler implements MRJQuitHandler, MRJOpenDocumentHandler, MRJAboutHandler, MRJPrefsHandler {
	    /**
	     * The file goes through the base FileImporter, which collects it and imports it later on
	     * the Swing event thread.
	     */
	    public void handleOpenFile(File file) {
	    	if(mainApp!=null) {
	    		handleDraggedOrDoubleClickedFile(file);
	    	}
	    }
	    public void handleQuit() {
    		if(mainApp!=null) { mainApp.showURL(URLUtil.getPelnoviaURL("exit")); }
	    }
	    public void handleAbout() {
	    	if(mainApp!=null) { mainApp.showURL(URLUtil.getPelnoviaURL("showabout")); }
	    }
	    public void handlePrefs() {
	    	if(mainApp!=null) { mainApp.showURL(URLUtil.getPelnoviaURL("showprefs")); }
	    }
	}

    /**
     * Documents sits under the root, so it moves with baseFolder, including the legacy fallback.
     */
    public String getDocumentsPath() { return getRootPath()+File.separator+"Documents";  }
    public String getRootPath() { return baseFolder.getAbsolutePath(); }

}
