/*
 * Runs a bundle of Python scripts as a FeatureModule on one interpreter passed in by the caller.
 * The constructor reads script_info.dict through the extension's class loader into info. init runs
 * once: if info holds an "actions" list, each table in it becomes a ScriptReference, and menu
 * entries are registered as features whose invocation string is a serialized _runscript record.
 * Otherwise init executes "<module id>.py" and keeps its pelnovia_extension object. invoke passes
 * URIs to that object when there is one; otherwise it parses the URI as a record and runs the
 * matching script. installRuntimeExtension sets up an extension around a Python object that
 * already exists.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class PythonExtension extends FeatureModule {

  /**
   * Label of the records that init registers and that invoke matches.
   */
  private static final String RUN_SCRIPT_URI_PREFIX = "_runscript";
  
  private PythonInterpreter python;
  private boolean initialized = false;
  private final ClassLoader classloader;
  private StreamTable info = new StreamTable();
  /**
   * When non-null, invoke hands every URI to this object's "invoke" method and never runs scripts
   * itself.
   */
  private PyObject extensionObject = null;

  /**
   * A script's position in this list is the action_idx stored in its registered feature, so
   * entries are only appended.
   */
  private List<ScriptReference> scriptActions =  new ArrayList<>();
  
  public PythonExtension(ClassLoader classloader, 
                         PythonInterpreter pythonInterpreter) {
    python = pythonInterpreter;
    this.classloader = classloader;
    // read in the script info
    InputStream infoIn = classloader.getResourceAsStream("script_info.dict");
    // If the file is missing or unreadable, info stays empty and init falls back to single-script
    // mode.
    if (infoIn != null) {
      try {
        info.readFrom(infoIn);
      } catch (Exception e) {
        // bad file or something -- report it and carry on
        System.err.println("Error reading script extension information:");
        e.printStackTrace();
      }
    }
  }

  private class ScriptReference {
    FeatureModule.ActionType scriptType;
    String scriptName;
    String scriptFile;
    
    public ScriptReference(StreamTable info) {
      this.scriptType = FeatureModule.ActionType.fromString(info.getStr("type", "menu"));
      this.scriptFile = info.getStr("script_file", null);
      // The type defaults to "menu", and the name falls back to the script file, or to "?" when
      // there is none.
      this.scriptName = getLocalizedValue(info, "name", scriptFile == null ? "?" : scriptFile);
    }
    
    @Override
    public String toString() {
      return "ScriptReference{type="+this.scriptType+", name='"+this.scriptName+"', file='"+ this.scriptFile+"'}";
    }
  }
  
  /**
   * Lookup order with a default locale of en-US: "name.en-US", then "name.en", then "name", then
   * defaultValue.
   */
  private String getLocalizedValue(StreamTable infoTable, String key, String defaultValue) {
    Locale loc = Locale.getDefault();
    String locStr = loc.toLanguageTag();
    String locStrLang = loc.getLanguage();
    return infoTable.getStr(
        key+"."+locStr,
        infoTable.getStr(key+"."+locStrLang,
            infoTable.getStr(key, defaultValue)));
  }
  
  @Override
  public final void init() {
    super.init();
    if(initialized){ return; }
    synchronized(this){
      // This second check, made under the lock, stops two threads that both passed the first check
      // from running the setup twice.
      if(initialized){ return; }

      Object entryPointsObj = info.get("actions", null);

      // check for specified entry points in script_info
      if (entryPointsObj instanceof StreamVector) {
        StreamVector entryPoints = (StreamVector) entryPointsObj;
        for (Object entryPointObj : entryPoints) {
          if (entryPointObj instanceof StreamTable) {
            StreamTable entryPointInfo = (StreamTable) entryPointObj;
            ScriptReference scriptInfo = new ScriptReference(entryPointInfo);
            // The index is read before add, so it is the position of this entry.
            int scriptIdx = scriptActions.size();
            scriptActions.add(scriptInfo);
            if (scriptInfo.scriptType == FeatureModule.ActionType.MENU) {
              // register a feature
              SyncRecord invokeInfo = new SyncRecord();
              invokeInfo.setLabel(RUN_SCRIPT_URI_PREFIX);
              invokeInfo.put("action", scriptInfo.scriptName);
              invokeInfo.put("action_idx", scriptIdx);
              getContext().registerFeature(this, // feature module,
                                  invokeInfo.toString(), // feature
                                  null, // parameters
                                  scriptInfo.scriptName); // label
            } else {
              // other action types are not supported; just report them
              System.err.println("Unrecognized action information: "+entryPointInfo);
            }
          }
        }

      } else {
        // old-fashioned method: just look for <module_id>.py through the extension's classloader
          String moduleID = getIDStr();
        // init the python
        String extensionFile = moduleID+".py";
        // The name is relative; the extension's loader adds the leading "/".
        InputStream in = classloader.getResourceAsStream(extensionFile);
        if (in == null) {
          System.err.println("warning: no "+extensionFile+" script found for extension "+getIDStr());
        } else {
          try {
            python.execfile(in, extensionFile);
            // Python's get yields null when the script defines no such global, so initialize is
            // then skipped.
            extensionObject = python.get("pelnovia_extension");
            if (extensionObject != null) {
              extensionObject.invoke("initialize",  Py.getAdapter().adapt(getContext()), Py.getAdapter().adapt(this));
            }
            System.err.println("loaded python extension "+getIDStr()+", extension object: "+extensionObject);
          }
          catch (Throwable e) {
            // Script errors are only logged; initialized is still set below, so a failed script is
            // not retried.
            System.err.println("Error running "+extensionFile+" for extension '"+getIDStr()+"': "+e);
            e.printStackTrace(System.err);
          }
        }
      }
      initialized = true;
    }
  }

  @Override
  public final void invoke(String uri){
    
    if (extensionObject != null) {
      try {
        extensionObject.invoke("invoke", new PyString(uri));
      }
      catch (Throwable e) {
        System.err.println("Unable to notify extension "+getIDStr()+" of event "+uri+": "+e);
      }
    } else {
      // parse this URI
      SyncRecord params = new SyncRecord();
      try {
        // An unparsable URI is only printed, and matching goes on with whatever params holds.
        params.readSet(new StringReader(uri));
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      // For "moneybot" records, a lookup by name comes first, then by action_idx within range.
      // With two actions, action_idx 2 is out of range and only the error is printed.
      if ("moneybot".equals(params.getLabel())) {

        String scriptName = params.getStr("action", null);
        ScriptReference script = null;
        if (!StringUtils.isBlank(scriptName)) {
          script = scriptActions.stream().filter(s -> scriptName.equals(s.scriptName)).findFirst().orElse(null);
        }
        if (script == null) {
          int scriptIdx = params.getInt("action_idx", -1);
          if (scriptIdx >= 0 && scriptIdx < scriptActions.size()) {
            script = scriptActions.get(scriptIdx);
          }
        }
        if (script != null) {
          runScript(script);
        } else {
          // if we couldn't run it, print an error message
          System.err.println("extension "+getIDStr()+" was asked to invoke URI "+uri+" but couldn't handle it");
        }

      } else if (RUN_SCRIPT_URI_PREFIX.equals(params.getLabel())) {
        String scriptName = params.getStr("action", "");
        // This branch matches by name only and does nothing when no name matches.
        ScriptReference script = scriptActions.stream().filter(action -> scriptName.equals(action.scriptName)).findFirst().orElse(null);
        if (script != null) {
          runScript(script);
        }        
      }            
    }
  }
  
  private final boolean runScript(ScriptReference script) {
    System.err.println("invoking python script "+script);
    // The script runs in the shared interpreter's namespace. It returns false when the script
    // resource cannot be found.
    InputStream in = classloader.getResourceAsStream(script.scriptFile);
    if (in != null) {
      python.execfile(in, "extension("+getIDStr()+"):"+script.scriptFile);
      return true;
    } else {
      return false;
    }    
  }
  
  @Override
  public final String getName() {
    // The localized module_name is used, falling back to the module ID.
    return getLocalizedValue(info, "module_name", getIDStr());
  }

  public void installRuntimeExtension(Main main,
                                      String extensionID,
                                      StreamTable metadata,
                                      ClassLoader classloader,
                                      PyObject extensionObject) {
    // There is no backing file here, and signature checking is off.
    setup(main, extensionID, metadata, null, classloader, false);
    this.extensionObject = extensionObject;
    synchronized(this){
      // If the module is already initialized, only extensionObject is replaced; initialize is not
      // called and the module is not registered again.
      if(initialized){ return; }
      // Metadata entries overwrite matching keys in info, so getName can pick up module_name from
      // them.
      info.putAll(metadata);
      for (Object key : metadata.keySet()) {
        info.putIfAbsent(key, metadata.get(key));
      }

      if (extensionObject != null) {
        extensionObject.invoke("initialize",  Py.getAdapter().adapt(main), Py.getAdapter().adapt(this));
      }
      System.err.println("loaded runtime python extension "+getIDStr()+", extension object: "+extensionObject);
      initialized = true;
      // The module is added to main only after initialized is set.
      main.addFeatureModule(this);
    }
  }
}
