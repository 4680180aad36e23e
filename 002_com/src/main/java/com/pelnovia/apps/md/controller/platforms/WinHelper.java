/*
 * Windows support that listens for install4j startup notifications, which pass a command-line
 * style parameter string. It splits that string into paths and sends each existing file to the
 * base importer. It reports no sandbox and does no work in initHelper.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.install4j.api.launcher.StartupNotification;

import java.io.File;
import java.util.Vector;

public class WinHelper extends PlatformHelper implements StartupNotification.Listener
{
    private String SYNCLOCK = "WinHelper";
	private boolean initialized = false;

    /**
     * Registered before init sets mainApp; notifications that arrive earlier are dropped by the
     * null check in startupPerformed.
     */
    public WinHelper() {
        // for handling double-clicked files, on Windows
        StartupNotification.registerStartupListener(this);
    }

	public void initHelper() {
	}
	
	public boolean isSandboxed() { return false; }
	public boolean isConstrainedToSandbox() { return false; }

    /**
     * Quoted text becomes one argument, and text before an opening quote is flushed first.
     * Backslash-quote gives a literal quote, any other backslash pair is kept as is, and a
     * trailing lone backslash is dropped. Spaces never split an argument. For example, "C:\a
     * b.txt" x yields "C:\a b.txt" and " x".
     */
    private static final String[] parseArgs(String cmdline) {
        Vector args=new Vector();
        StringBuffer arg=new StringBuffer(cmdline.length());
        int len=cmdline.length();
        boolean readingQuotedFile=false;
        for(int i=0; i<len; i++) {
            char ch=cmdline.charAt(i);
            switch(ch) {
                case '"':
                    if(readingQuotedFile) {
                        // done
                        args.addElement(arg.toString());
                        arg.setLength(0);
                        // An empty quoted pair "" still adds an empty-string argument.
                        readingQuotedFile=false;
                    }
                    else {
                        // start
                        if(arg.length()>0) {
                            args.addElement(arg.toString());
                            arg.setLength(0);
                        }
                        readingQuotedFile=true;
                    }
                    break;
                case '\\':
                    if((++i)<len) {
                        char ch2=cmdline.charAt(i);
                        if(ch2=='"') {
                            arg.append(ch2);
                        } else {
                            arg.append(ch);
                            arg.append(ch2);
                        }
                    }
                    break;
                default:
                    arg.append(ch);
            }
        }
        if(arg.length()>0) args.addElement(arg.toString());
        String[] results=new String[args.size()];
        args.copyInto(results);
        return results;
    }

    public void startupPerformed(String parameters) {
        // Without mainApp the notification is dropped entirely.
        if(mainApp==null) return;

        String[] args = parseArgs(parameters);
        for (String arg : args) {
            File file= new File(arg);
            // Only paths that exist are imported.
            if (file.exists()) {
                handleDraggedOrDoubleClickedFile(file);
            }
        }
    }

}
