package com.pelnovia.apps.md.controller;

import java.io.InputStream;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

/**
 * An extension whose behaviour comes from a Python script run in the interpreter handed to it.
 */
public class PythonExtension extends FeatureModule {
	
  /** name of the script that the extension is run from */
  public final String DEFAULT_EXTENSION_FILENAME = "pelnovia_extension.py";

  private PythonInterpreter python;
  private boolean initialized = false;
  private PyObject extensionObject = null;
  
  public PythonExtension(PythonInterpreter interpreter) {
	this.python = interpreter;
  }
  
  /**
   * super.init() runs on every call; only the script loading happens once.
   */
  public void init() {
	// always make sure we call the superclass's initialization
	super.init();

    // don't do anything if we've done this already
	if (initialized) return;
	
    // make sure only one thread is ever involved in doing the loading of
    // the python extension at a time
	synchronized (this) {
      if (initialized) return; // check again
      String extensionFile = DEFAULT_EXTENSION_FILENAME;
      InputStream in = getClass().getClassLoader().getResourceAsStream(extensionFile);
      if (in==null) {
    	System.err.println("warning: no "+extensionFile+" script found for extension "+getIDStr());
    	// let this one fall through
      } else {
    	try {
          // execute the extension script
          python.execfile(in, extensionFile);
          // get the extension object defined by the script
          extensionObject = python.get("pelnovia_extension");
          // The script must define "pelnovia_extension" for events and naming to reach it; its
          // initialize gets the context and this extension.
          if (extensionObject!=null) {
            extensionObject.invoke("initialize", Py.getAdapter().adapt(getContext()),
                                                 Py.getAdapter().adapt(this));
          }
          System.err.println("loaded python extension "+getIDStr()+", extension object: "+extensionObject);
        } catch (Throwable t) {
          System.err.println("Error running "+extensionFile+" for extension '"+getIDStr()+"': "+t);
          t.printStackTrace(System.err);
        }
      }
      // Set even when the script is missing or failed, so it is never run again.
      initialized = true;
    } // end synchronized block
  }
	
  /**
   * Events are dropped when the script defined no extension object.
   */
  public void invoke(String uri) {
	// if the extension object exists, pass on this event
    if (extensionObject!=null) {
      try {
        extensionObject.invoke("pelnovia_event_invoked", new PyString(uri));
      } catch (Throwable ex) {
        System.err.println("Unable to notify extension "+getIDStr()+" of event "+uri+": "+ex);
      }
    }
  }

  public String getName() {
    // see if we can get whatever the python script may have set.  If we can't, fall back to the default
    if (extensionObject!=null) {
      try {
        // The extension object's string form is used as the name when present.
        return extensionObject.toString();
      } catch (Throwable t) {
        System.err.println("Unable to get string representation of extension "+getIDStr()+": "+t);
      }
    }
	try {
      // Otherwise a "pelnovia_extension_name" variable set by the script is used.
      PyObject extNameVariable = python.get("pelnovia_extension_name");
      if (extNameVariable!=null) {
    	return extNameVariable.toString();
      }
	} catch (Throwable t) {
	  System.err.println("Unable to get 'pelnovia_extension_name' from extension "+getIDStr()+": "+t);
	}
	return super.toString();
  }
}
