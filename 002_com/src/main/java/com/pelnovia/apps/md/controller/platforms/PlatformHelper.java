/*
 * Abstract base for the per-OS helpers. initPlatformHelper picks a subclass by os.name: MacHelper2
 * and then MacHelper on Mac, WinHelper on Windows, and DefaultHelper otherwise or on failure. It
 * then calls init, which stores the Main, moves the old Data folder to Documents and calls the
 * subclass's initHelper. The base also supplies default paths under ~/.pelnovia, the settings file
 * location, opening of URLs and folders, and a FileImporter. The FileImporter collects dropped or
 * double-clicked files from any thread and processes them on the Swing event thread. There it
 * imports them, or queues them until Main is initialized.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class PlatformHelper
{

	/**
	 * Null until init runs; subclass event handlers check it before forwarding events.
	 */
	protected Main mainApp;
	protected static String DATA_DIRECTORY_NAME = "Pelnovia";
    /**
     * These are static, so every helper shares them; they are set once in the static block.
     */
    protected static String rootPath, documentsPath, migrationDocumentsPath;

	/**
	 * The defaults point at ~/.pelnovia, with "Data" as the old documents folder and "Documents"
	 * as the new one.
	 */
	static
    {
        String userHome = System.getProperty("user.home");

        rootPath = userHome + File.separator + ".pelnovia";

        // the old documents folder is migrated to the new one in init()
        migrationDocumentsPath = rootPath + File.separator + "Data";
        documentsPath = rootPath + File.separator + "Documents";
    }

    /**
     * Final so every helper goes through the same order: mainApp first, then the Data-to-Documents
     * move, then initHelper. The move uses the static ~/.pelnovia paths, not the overridable
     * getters.
     */
    public final void init(Main mainApp)
    {
		this.mainApp = mainApp;

		// Migrate the Docs folder from the old location to the Documents directory.
		File oldDocsPath = new File(migrationDocumentsPath);
		File newDocsPath = new File(documentsPath);
		try {
			// The rename happens only if Documents is absent and Data exists; a false rename
			// result is silent.
			if(!newDocsPath.exists() && oldDocsPath.exists() && oldDocsPath.renameTo(newDocsPath)) {
				System.err.println("Migration success! "+oldDocsPath.getAbsolutePath()+" -> "+newDocsPath.getAbsolutePath());
			}
		}
		catch(Throwable t) {
			System.err.println("Migration Error: "+t);
			t.printStackTrace(System.err);
		}

		// delegate
		this.initHelper();
	}

	public abstract void initHelper();
    public abstract boolean isSandboxed();
    public abstract boolean isConstrainedToSandbox();

    public String getRootPath() {return rootPath;}

    /**
     * Returns the documents folder
     */
    public String getDocumentsPath() { return documentsPath; }

    /** The settings file, config.dict in the root folder (the file Common.getPreferencesFile names). */
    public File getPreferencesFile() { return new File(getRootPath(), "config.dict"); }

    /** Platform work to do once the settings are loaded; none by default. */
    public void runPostInitializationTasks() {}

    public boolean getUserCanChooseBrowser() {
    	return false;
    }

    public void initializeWindow(Window w) {}

    /**
     * Tries in order: Desktop.browse, the user's browser setting, an OS-specific launcher, then a
     * search for a Linux or Unix browser. It needs init to have run, since mainApp is read first.
     */
    public boolean openURL(String url) {
    	String browser=mainApp.getPreferences().getSetting("net.default_browser", "").trim();
        String osName=System.getProperty("os.name", "");
        
        // Try the java6 Desktop browse.
        if(PelnoviaGUI.javaVersion>=100600000) {
            try {
                // Desktop is reached reflectively. A true result is returned once browse returns;
                // any Throwable is logged and the next option is tried.
                Class<?> dtClass = Class.forName("java.awt.Desktop");
                Method hasDTMethod = dtClass.getMethod("isDesktopSupported");
                Object val = hasDTMethod.invoke(dtClass);
                if(val!=null && val.equals(Boolean.TRUE)) {
                    Object desktop = dtClass.getMethod("getDesktop").invoke(dtClass);
                    Method browseMethod = dtClass.getMethod("browse", URI.class);
                    browseMethod.invoke(desktop, new URI(url));
                    return true;
                }
            }
            catch(Throwable t) {
                System.err.println("Error trying to use java6 API for Desktop.browse(): "+t);
                t.printStackTrace(System.err);
            }
        }

        // Try the user preference as the next option
        Runtime rt=Runtime.getRuntime(); 
        if(browser.length()>0) {
            // Counts as success as soon as exec returns a Process, even if the browser then fails;
            // an exec failure is printed only when DEBUG is set.
            try { Process p=rt.exec(new String[] {browser, url}); if(p!=null) return true; } catch(Exception e) { if(Main.DEBUG) e.printStackTrace(System.err); }
        }
        
        try {
            if(osName.startsWith("Windows")) {
                // Try Windows-specific method
                rt.exec(new String [] { "rundll32", "url.dll,FileProtocolHandler", url });
                return true;
            }
            if(osName.startsWith("Mac OS")){
                // Try Apple-specific method
                Class<?> fileMgr=Class.forName("com.apple.eio.FileManager");
                Method openURL=fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
                openURL.invoke(null, new Object[] {url});
                return true;
            }

            // It's something else (linux or other unix).  Try to find a usable browser.
            String browsers[] = {
                    "firefox",
                    "opera",
                    "konqueror",
                    "epiphany",
                    "mozilla",
                    "netscape" };
            browser = null;
            // The first name that `which` reports with exit code 0 is used. For example, if
            // firefox is missing and opera is found, opera is launched and the rest are skipped.
            for (int count = 0; count < browsers.length && browser == null; count++)
                if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0)
                    browser = browsers[count];
                // Despite the indentation, this if/else is outside the loop and runs once, after
                // the search.
                if (browser == null)
                    throw new Exception("Could not find web browser");
                else Runtime.getRuntime().exec(new String[] { browser, url });
            return true;
        }
        catch(Throwable t) {
            System.err.println("Error opening URL in external browser: "+t);
            t.printStackTrace(System.err);
        }
        return false;
    }

    /**
     * If the component exists, we initialize it, otherwise use a default non-platform-specific helper
     * @param mainApp Main app
     * @return Platform specific Helper
     */
    public static PlatformHelper initPlatformHelper(Main mainApp) {
        // Stays null for other systems or when WinHelper cannot be created; the null check below
        // then supplies DefaultHelper.
        PlatformHelper ph = null;
        try {
            String os=System.getProperty("os.name", "");
            if(os.startsWith("MacOS") || os.startsWith("Mac OS")) {
                try {
                	// first, try to use MacHelper2
                	Class<?> c=Class.forName("com.pelnovia.apps.md.controller.platforms.MacHelper2");
                	// Creating MacHelper2 touches the eawt classes. Any Throwable, such as a
                	// missing class, falls back to MacHelper; if that fails too, the outer catch
                	// uses DefaultHelper.
                	ph=(PlatformHelper) c.newInstance();
                }
                catch(Throwable t) {
                	// if that fails, fall back to the original MacHelper
                    Class<?> c=Class.forName("com.pelnovia.apps.md.controller.platforms.MacHelper");
                	ph=(PlatformHelper) c.newInstance();
                }
            }
            else 
            if(os.startsWith("Win")) {
                try {
                    Class<?> c=Class.forName("com.pelnovia.apps.md.controller.platforms.WinHelper");
                    ph=(PlatformHelper) c.newInstance();
                }
                catch(Throwable t) {
                    // we continue on with the default helper
				}
            }
        } catch(Throwable t) {
        	System.err.println("Error loading platform-specific code: "+t);
            ph=new DefaultHelper();
        }
        
        if(ph==null) {
        	ph=new DefaultHelper();
        }
        
        try {
            // An init failure is logged, and the helper is still returned, possibly only partly
            // set up.
            ph.init(mainApp);
        } catch(Throwable t) {
            System.err.println("Error initializing platform-specific code: "+t);
            t.printStackTrace(System.err);
        }
        
        return ph;
    }

    /**
     *
     * @param dir File or directory
     */
    public void openDirectory(File dir) {
        if(Desktop.isDesktopSupported()) {
            try {
                // A failure to open falls through to the dialog below rather than being rethrown.
                Desktop.getDesktop().open(dir);
                return;
            } catch(Exception ex) {
                System.err.println("Couldn't open dir: "+dir+" because of: "+ex+" resorting to just showing the path");
            }
        }

        // just show the directory path to the user
        JTextField field = new JTextField(dir.getAbsolutePath());
        field.setEditable(false);
        field.setBorder(null);
        JOptionPane.showMessageDialog(null, field);
    }

    public void handleDraggedOrDoubleClickedFile(File f) {
        fileImporter.importFile(f);
    }

    public void handleDraggedOrDoubleClickedFiles(List<File> files) {
        fileImporter.importFiles(files);
    }

    /**
     * One importer per helper, shared by the single-file and list entry points.
     */
    private FileImporter fileImporter = new FileImporter();

    private class FileImporter implements Runnable
    {
        /**
         * Guarded by the importer's own monitor: filled from any thread, drained on the event
         * thread.
         */
        ArrayList<File> filesToImport = new ArrayList<File>();

        public void importFiles(List<File> files) {
            synchronized(this) {
                filesToImport.addAll(files);
            }
            // Each call posts a run. If two calls arrive before the event thread runs, the first
            // run takes both files and the second finds the list empty and returns.
            SwingUtilities.invokeLater(this);
        }

        public void importFile(File f) {
            synchronized(this) {
                filesToImport.add(f);
            }
            SwingUtilities.invokeLater(this);
        }

        public void run() {
            ArrayList<File> files = new ArrayList<File>();
            synchronized(this) {
                // The files are copied and the list cleared under the lock, so the import below
                // runs without blocking new additions.
                files.addAll(filesToImport);
                filesToImport.clear();
                if(files.size()<=0) return;
            }

            // Once Main is initialized the UI imports the batch; before that, absolute paths are
            // queued on Main for later.
            if(mainApp.isInitialized()) {
                mainApp.getUI().importFiles(files);
            } else {
                for(File f : files) {
                    mainApp.queueFile(f.getAbsolutePath());
                }
            }
        }
    }
}
