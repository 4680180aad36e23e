/*
 * Mac support through the com.apple.eawt Application API. The constructor resolves the base,
 * legacy and documents folders from launcher-supplied system properties, falling back to locations
 * under the home folder. It also registers application handlers that turn system events into
 * internal URLs or file imports. initHelper does its work at most once: it migrates legacy
 * settings into the base folder and prints a report on a delayed thread. It then sets the Mac menu
 * properties and PelnoviaGUI.drawMacNative. Sandbox answers come from the SandboxEnabled property
 * and whether the home folder is writable.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.apple.eio.FileManager;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;

public class MacHelper2 extends PlatformHelper
{
    /**
     * Set at the end of initHelper inside the lock; once it is true, later initHelper calls return
     * at once.
     */
    private boolean initialized = false;
    /**
     * Only the presence of the SandboxEnabled property counts; its value is never read.
     */
    private boolean sandboxEnabled = false;
    /**
     * The lock is a string literal, and Java interns literals, so any code that synchronizes on
     * the literal "MacHelper2" shares this monitor.
     */
    private String SYNCLOCK = "MacHelper2";
    private File oldBaseFolder = null, homeFolder=null, baseFolder = null;
    private File docsFolder = null;

	public MacHelper2()
	{ 
        homeFolder = new File(System.getProperty("user.home"), "/");
        sandboxEnabled = (System.getProperty("SandboxEnabled")!=null); // check that we are sandboxed

        String appSupportDir = System.getProperty("ApplicationSupportDirectory");

        // When the launcher supplies ApplicationSupportDirectory, old settings are looked for in
        // an "oldsettings" folder inside the new base folder, not in ~/.pelnovia.
        if(appSupportDir != null) {
            // DATA_DIRECTORY_NAME is "Pelnovia". For example, "/X/Library/Application Support"
            // gives the base "/X/.../Pelnovia" and the legacy folder
            // "/X/.../Pelnovia/oldsettings".
            baseFolder = new File(appSupportDir, DATA_DIRECTORY_NAME);
            oldBaseFolder=new File(baseFolder, "oldsettings");
        } else {
            // Without the launcher property, the base and legacy folders are the same two
            // home-relative locations that MacHelper uses.
            baseFolder = new File(homeFolder, "Library" + File.separator+"Application Support"+File.separator+DATA_DIRECTORY_NAME);
            oldBaseFolder = new File(homeFolder, ".pelnovia");
        }
        String docsDir = System.getProperty("DocumentsDirectory");
        // An explicit DocumentsDirectory wins; otherwise Documents lives inside the base folder
        // chosen above.
        if(docsDir != null) {
            docsFolder = new File(docsDir);
        } else {
            docsFolder = new File(baseFolder, "Documents");      
        }

        // Handlers are registered in the constructor, before init() sets mainApp, so events can
        // arrive early; only the URI, about, preferences and quit handlers check for null.
        Application app = Application.getApplication();
        app.setOpenURIHandler(new OpenURIHandler() {
            public void openURI(final AppEvent.OpenURIEvent oue) {
                // The URI string goes to showURL unchanged.
                if(mainApp!=null) { mainApp.showURL(oue.getURI().toString()); }
            }        
        });
        app.setOpenFileHandler(new OpenFilesHandler() {
            public void openFiles(final AppEvent.OpenFilesEvent ofe) {
                // There is no null check here; the files are handed to the base FileImporter,
                // which collects them and runs the import on the Swing event thread.
                handleDraggedOrDoubleClickedFiles(ofe.getFiles());
            }
        });
        app.setAboutHandler(new AboutHandler() {
            public void handleAbout(AppEvent.AboutEvent ae) {
                if(mainApp!=null) { mainApp.showURL(URLUtil.getPelnoviaURL("showabout")); }
            }        
        });
        app.setPreferencesHandler(new PreferencesHandler() {
            public void handlePreferences(AppEvent.PreferencesEvent pe) {
                if(mainApp!=null) { mainApp.showURL(URLUtil.getPelnoviaURL("showprefs")); }
            }        
        });
        app.setQuitHandler(new QuitHandler() {
            // When the app is known, the quit is routed as the internal "exit" URL and the
            // QuitResponse is not answered here; otherwise performQuit lets the system finish
            // quitting.
            public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) {
                if (mainApp!=null) {
                    mainApp.showURL(URLUtil.getPelnoviaURL("exit"));
                }
                else {
                    System.err.println("No reference to Pelnovia app yet, so let the system perform the quit");
                    qr.performQuit();
                }
            }        
        });
	}
	
    @Override
	public void initHelper()
	{
        if(initialized) { return; }

        StringBuilder sb = new StringBuilder("");
        try {
            File oldSettingsFile = new File(oldBaseFolder, "config.dict");
            File newSettingsFile = new File(baseFolder, "config.dict");
            // With the ApplicationSupportDirectory layout, the legacy folder lies inside
            // baseFolder. Its existence therefore implies baseFolder exists, so this whole-folder
            // rename can only happen in the home-relative layout.
            if(oldBaseFolder.exists() && (!baseFolder.exists())) {
                sb.append("Simple migration from "+oldBaseFolder.getAbsolutePath()+" to "+baseFolder.getAbsolutePath()+"\n");
                if(oldBaseFolder.renameTo(baseFolder)) {
                    sb.append("Migration success!");
                }
            } else if(oldBaseFolder.exists() && oldBaseFolder.isDirectory() && !newSettingsFile.exists()) {
                sb.append("Migrating from "+oldBaseFolder.getAbsolutePath()+" to "+baseFolder.getAbsolutePath()+"\n");
                for(File file: oldBaseFolder.listFiles()) {
                    File newFilePath = new File(baseFolder, file.getName());
                    if(!newFilePath.exists()) {
                        sb.append("  migrating "+file.getAbsolutePath()+" -> "+newFilePath.getAbsolutePath()+"\n");
                        file.renameTo(newFilePath);
                    } else {
                        sb.append("  not migrating "+file.getAbsolutePath()+" to "+
                                newFilePath.getAbsolutePath()+" because destination exists\n");
                    }
                }
            }
        } catch(Exception e) {
            sb.append("Error: "+e+"\n");
        }

        // The report is printed only if a migration branch ran or an exception was caught.
        if(sb.length() > 0) {
            final String logString = sb.toString();
            // A separate thread sleeps five seconds before printing, so initHelper itself returns
            // without waiting.
            new Thread() {
                @Override
                public void run() {
                    // wait until the system has a chance to start up completely, then log the error
                    try { Thread.sleep(5000); } catch(Throwable t) {}
                    System.err.println("Migration Info:\n"+logString);
                }
            }.start();
        }
		// The property changes and the initialized flag are set together under one monitor.
		synchronized(SYNCLOCK) {
			Properties props=System.getProperties();	
			String platform = System.getProperty("os.name", "");
			
			// handy trick to tell the Mac OS X Java implementation to do your menu and title bar lookand feel
			props.put("com.apple.macos.useScreenMenuBar", "true");
			props.put("apple.laf.useScreenMenuBar", "true");
			props.put("apple.awt.showGrowBox", "true");
            // Unlike MacHelper, the quit menu is hidden whatever the os.name value is.
            props.put("pelnovia.hide_quit_menu", "true");

			System.setProperties(props);
            // A static flag read by the GUI code; setting it here affects every window created
            // afterwards.
            PelnoviaGUI.drawMacNative = true;
            initialized = true;
		}
	}

	public void initializeWindow(Window w) {		
        // Only JFrames get full-screen support; any other Window, or null, is ignored.
        if(w==null || !(w instanceof JFrame)) 
            return;
        
        JFrame frame = (JFrame)w;

        try
        {
            //We attempt to configure fullscreen support reflectively. 
            Class<?> cls = null;
            try {
                // launch a trivial sub-process before enabling fullscreen
                ProcessBuilder pb = new ProcessBuilder("ls");
                pb.redirectErrorStream(true);
                // The process is started and its result is discarded; it is neither waited on nor
                // read.
                pb.start();

                // The lookup is reflective, so where the class is missing only a message is
                // printed. Any other failure, such as a missing method, reaches the outer catch
                // and prints a stack trace.
                cls = Class.forName("com.apple.eawt.FullScreenUtilities");
                cls.getMethod("setWindowCanFullScreen", new Class[] {Window.class, boolean.class}).invoke(null, frame,Boolean.TRUE);
            } catch (ClassNotFoundException e1) {
                System.err.println("FullScreenUtilities class not found: "+e1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

	public boolean isSandboxed() { return sandboxEnabled; }
	/**
	 * True only when sandboxed and the home folder is not writable; a sandboxed run with a
	 * writable home gives false.
	 */
	public boolean isConstrainedToSandbox() {
        return this.isSandboxed() && !homeFolder.canWrite();
    }

	 /**
     * Returns the documents folder
     */
    public String getDocumentsPath() {
        // Fixed in the constructor, either from DocumentsDirectory or as Documents under the base
        // folder.
        return docsFolder.getAbsolutePath();
    }

    @Override
    public String getRootPath() {
        return baseFolder.getAbsolutePath();
    }

    @Override
    public boolean getUserCanChooseBrowser() { return false; }

    @Override
    public boolean openURL(String url) {
        try {
            FileManager.openURL(url);
            return true;
        } catch(Throwable t) {
            System.err.println("error trying to open URL: "+url+"\n "+t);
        }
        return false;    
    }	
}
