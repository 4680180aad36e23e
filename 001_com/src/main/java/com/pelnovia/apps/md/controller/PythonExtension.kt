/*
 * Adapts a Python script extension, run in a shared Jython PythonInterpreter, to the FeatureModule
 * interface. Construction merges script_info.dict from the extension's class loader with the given
 * metadata. init then turns each entry of the "actions" list into a ScriptReference, registers
 * menu entries, runs one initializer script, and registers home page views built by homepageview
 * scripts. Later calls from the app, such as events, unload, invoke URIs and context menus, either
 * run a matching script or call a method on the extension object that an initializer published.
 * Every script run or object call sets pelnovia_* interpreter globals first, then clears them and
 * resets the interpreter afterwards.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.HomePageView
import com.pelnovia.apps.md.view.gui.MDAction
import java.io.IOException
import javax.swing.Action
import okio.Buffer
import org.python.core.Py
import org.python.core.PyException
import org.python.core.PyObject
import org.python.core.PyString
import org.python.util.PythonInterpreter

private const val THIS_EXTENSION_VAR_NAME = "pelnovia_this_fm"
private const val EXTENSION_OBJ_VAR_NAME = "pelnovia_extension"
private const val ACTION_CONTEXT_VAR_NAME = "pelnovia_action_context"
private const val ACTION_EVENT_VAR_NAME = "pelnovia_action_event"
private const val HOMEPAGE_VIEW_VAR_NAME = "pelnovia_homepage_view"

class PythonExtension(
  private val classloader: ClassLoader,
  metadata: StreamTable,
  private val python: PythonInterpreter
) : FeatureModule() {

  /**
   * Merged extension description. Entries read from script_info.dict win over metadata entries
   * with the same key, as set up in the init block.
   */
  private val info = StreamTable()
  /**
   * Python object published by an initializer script or passed to installRuntimeExtension. While
   * it is non-null, callPythonMethod and getActionsForContext also call methods on it.
   */
  private var extensionObject: PyObject? = null
  /**
   * Actions in the order they were read. Positions matter because menu records and moneybot URIs
   * can refer to an action by its index (action_idx).
   */
  private val scriptActions: MutableList<ScriptReference> = ArrayList()
  /**
   * Guards init and installRuntimeExtension so their setup runs once. It is read outside the lock
   * as a fast path and checked again inside it.
   */
  private var initialized = false

  internal enum class ActionType(val typeCode: String) {
    MENU("menu"),
    TXN_CONTEXT("txn_menu"),
    ACCOUNT_CONTEXT("account_menu"),
    MONEYBOT("moneybot"),
    INITIALIZER("initializer"),
    METHOD("method"),
    HOMEPAGEVIEW("homepageview"),
    OTHER("other");

    override fun toString(): String {
      return typeCode
    }

    companion object {
      /**
       * Null, or any string other than the listed ones, gives OTHER. For example, "Menu" differs
       * in case from "menu" and so gives OTHER.
       */
      fun fromString(str: String?): ActionType {
        return when (str) {
          "menu" -> MENU
          "txn_menu" -> TXN_CONTEXT
          "account_menu" -> ACCOUNT_CONTEXT
          "moneybot" -> MONEYBOT
          "initializer" -> INITIALIZER
          "method" -> METHOD
          "homepageview" -> HOMEPAGEVIEW
          else -> OTHER
        }
      }
    }
  }

  /**
   * One runnable action: the script file to execute, its display name, an optional fixed parameter
   * for the script, and the raw action table.
   */
  internal inner class ScriptReference {
    var scriptType: ActionType
    var scriptName: String
    var scriptFile: String?
    var scriptFixedParameter: String?
    var info: StreamTable

    /**
     * Read from the action's "method" key. getScriptForMethod matches METHOD actions against the
     * extension method name by this key.
     */
    val methodName: String?
      get() = info.getStr("method", null)

    /**
     * Builds a reference from an action table. The script file is passed as the default for a
     * missing localized "name", and a null result becomes an empty string.
     */
    constructor(info: StreamTable) {
      this.info = info
      scriptType = ActionType.fromString(info.getStr("type", null))
      scriptFile = info.getStr("script_file", null)
      scriptFixedParameter = info.getStr("script_fixed_parameter", null)
      scriptName = info.getLocalizedValue("name", scriptFile) ?: ""
    }

    constructor(scriptType: ActionType, scriptName: String, scriptFile: String?, info: StreamTable) : this(scriptType, scriptName, scriptFile, null, info)

    constructor(scriptType: ActionType, scriptName: String, scriptFile: String?, scriptFixedParameter: String?, info: StreamTable) {
      this.scriptType = scriptType
      this.scriptName = scriptName
      this.scriptFile = scriptFile
      this.scriptFixedParameter = scriptFixedParameter
      this.info = info
    }

    override fun toString(): String {
      return "ScriptReference{" +
        "type=" + scriptType +
        ", name='" + scriptName + '\'' +
        ", file='" + scriptFile + '\'' +
        ", fixedParameter='" + scriptFixedParameter + '\'' +
        ", method='" + methodName + '\'' +
        ", info='" + info + '\'' +
        '}'
    }
  }

  init {
    // A missing script_info.dict is allowed, in which case info holds only the metadata entries.
    val infoIn = classloader.getResourceAsStream("script_info.dict")
    if (infoIn != null) {
      try {
        info.readFrom(infoIn)
      } catch (e: Exception) {
        AppDebug.ALL.log("Error reading script extension information:", e)
      }
    }
    for (key in metadata.keys) {
      // putIfAbsent keeps any key already read from script_info.dict, so the file takes precedence
      // over metadata.
      info.putIfAbsent(key, metadata[key])
    }
  }

  /**
   * super.init() runs on every call. The rest runs once, checked without the lock and again inside
   * it, so two concurrent callers cannot both do the setup.
   */
  override fun init() {
    super.init()
    if (initialized) return
    synchronized(this) {
      if (initialized) return
      // context is needed below to register menu features and home page views.
      val context = context ?: throw java.lang.NullPointerException("Error - context cannot be null!")

      val entryPointsObj = info["actions", null]
      if (entryPointsObj is List<*>) {
        for (entryPointObj in entryPointsObj) {
          // Entries that are not tables are skipped and get no index, so action_idx counts only
          // table entries.
          if (entryPointObj !is StreamTable) continue
          val scriptInfo = ScriptReference(entryPointObj)
          // The index is taken before the add, so it equals the action's position in
          // scriptActions; for example, the third table entry gets action_idx 2.
          val scriptIdx = scriptActions.size
          scriptActions.add(scriptInfo)
          if (scriptInfo.scriptType == ActionType.MENU) {
            // Menu entries are registered as a serialized record labelled RUN_SCRIPT_URI_PREFIX
            // that carries the action's name and index. When invoke receives this record,
            // callPythonMethod recognises the label and looks the action up by name.
            val invokeInfo = SyncRecord()
            invokeInfo.label = RUN_SCRIPT_URI_PREFIX
            invokeInfo["action"] = scriptInfo.scriptName
            invokeInfo.put("action_idx", scriptIdx)
            context.registerFeature(this, invokeInfo.writeToString(), null, scriptInfo.scriptName)
          }
        }
      }

      // Only the first INITIALIZER action in scriptActions is run here.
      var initializer = scriptActions.firstOrNull { it.scriptType == ActionType.INITIALIZER }
      if (initializer == null) {
        // fall back to the legacy init.py entry point when no initializer action is registered
        val extensionFile = "init.py"
        val inputStream = classloader.getResourceAsStream(extensionFile)
        if (inputStream != null) {
          val actionSample = "{\n" +
            "  \"type\" = \"initializer\"\n" +
            "  \"script_file\" = \"" + extensionFile + "\"\n" +
            "}"
          AppDebug.ALL.log("warning: Running init.py to initialize extension '$extensionFile'. From now on, please " +
            "register an 'initializer' action in the 'script_info.dict' file like so:\n " +
            actionSample)
          // This synthetic reference has an empty table and is not added to scriptActions, so it
          // cannot be invoked later by name or by index.
          initializer = ScriptReference(ActionType.INITIALIZER, "$moduleID initializer", extensionFile, StreamTable())
        }
      }
      if (initializer != null) {
        // Runs before the homepageview scripts below, so extensionObject is already set if the
        // initializer published one.
        runScript(initializer)
      }

      val homepageRefs = scriptActions.filter { it.scriptType == ActionType.HOMEPAGEVIEW }
      for (homepageRef in homepageRefs) {
        // The global is cleared before each script so that a view left by an earlier script is not
        // registered a second time.
        python["pelnovia_homepage_view"] = null
        runScript(homepageRef)
        val hpv = python["pelnovia_homepage_view"]
        // __tojava__ returns the Java object when the Python value converts to HomePageView.
        // Otherwise it returns a marker that is not a HomePageView, which the type check below
        // rejects.
        val newHomePageView = hpv?.__tojava__(HomePageView::class.java)
        python["pelnovia_homepage_view"] = null

        if (newHomePageView is HomePageView) {
          context.registerHomePageView(this, newHomePageView)
          AppDebug.DEBUG.log { "Extension('$moduleID') scriptinfo registered HomePageView: $newHomePageView type: ${newHomePageView.javaClass}" }
        } else {
          AppDebug.ALL.log("ERROR - Extension('$moduleID') scriptinfo HomePageView not registered: received invalid class type: $newHomePageView ?")
        }
      }
      // Set last, so if any step above throws, initialized stays false and a later init call
      // repeats the whole setup.
      initialized = true
    }
  }

  override fun handleEvent(appEvent: String) {
    callPythonMethod(StandardExtensionMethod.handle_event, appEvent)
  }

  override fun unload() {
    callPythonMethod(StandardExtensionMethod.unload, null)
  }

  /**
   * The URI may name a script action, which callPythonMethod handles; otherwise the extension's
   * invoke method receives it.
   */
  override fun invoke(uri: String) {
    callPythonMethod(StandardExtensionMethod.invoke, uri)
  }

  /**
   * Adds transaction-menu actions when the context holds transactions and account-menu actions
   * when it holds accounts. It then adds whatever Action objects the extension object's
   * getActionsForContext returns.
   */
  override fun getActionsForContext(context: MDActionContext): MutableList<Action> {
    val txns = context.transactions
    val accts = context.accounts
    val actions = ArrayList<Action>()
    if (!txns.isEmpty()) {
      for (scriptRef in scriptActions) {
        if (scriptRef.scriptType == ActionType.TXN_CONTEXT) {
          // The script runs only when the action fires. The context and event are exposed to it as
          // globals for that run and cleared afterwards.
          val action = MDAction.make(scriptRef.scriptName).callback { actionEvent ->
            python["pelnovia_this_fm"] = this
            python["pelnovia_action_context"] = context
            python["pelnovia_action_event"] = actionEvent
            runScript(scriptRef)
            python["pelnovia_this_fm"] = null
            python["pelnovia_action_context"] = null
            python["pelnovia_action_event"] = null
          }
          actions.add(action)
        }
      }
    }
    if (!accts.isEmpty()) {
      for (scriptRef in scriptActions) {
        if (scriptRef.scriptType == ActionType.ACCOUNT_CONTEXT) {
          val action = MDAction.make(scriptRef.scriptName).callback { actionEvent ->
            python["pelnovia_this_fm"] = this
            python["pelnovia_action_context"] = context
            python["pelnovia_action_event"] = actionEvent
            runScript(scriptRef)
            python["pelnovia_this_fm"] = null
            python["pelnovia_action_context"] = null
            python["pelnovia_action_event"] = null
          }
          actions.add(action)
        }
      }
    }

    val method = StandardExtensionMethod.context
    val methodName = method.extensionObjectMethodName()

    if (extensionObject != null) {
      try {
        try {
          Main.mainObj.initializePythonInterpreter(python)
          python["pelnovia_this_fm"] = this
          val pyo = extensionObject!!.invoke(methodName, Py.getAdapter().adapt(context))
          // __tojava__ with MutableList converts a Python list to a Java List. Any other result
          // fails the Collection check below and adds no actions.
          val returnActions = pyo.__tojava__(MutableList::class.java)
          AppDebug.DEBUG.log { "Extension('$moduleID')::$methodName() received (${if (returnActions is Collection<*>) "valid" else "INVALID"}) type: ${pyo.type} result: $pyo which resolves to result: $returnActions.." }

          if (returnActions is Collection<*>) {
            // Elements that are not Action instances are dropped from the returned list.
            actions.addAll(returnActions.filterIsInstance<Action>())
          } else {
            AppDebug.ALL.log("WARNING: Extension::$methodName() invalid result! >> No context actions will be added!")
          }
        } catch (e: Throwable) {
          // A failure in the extension's method is only logged, so the script actions collected
          // above are still returned.
          AppDebug.ALL.log("Error invoking python extension object '$moduleID', method '$methodName' with context parameter", e)
        }
      } finally {
        // This runs whether or not the call succeeded, so the global never outlives the call.
        python["pelnovia_this_fm"] = null
        Main.mainObj.resetPythonInterpreter(python)
      }
    }
    return actions
  }

  /**
   * Handles an app call in up to three ways. An invoke URI that names a script action runs that
   * script and returns. Otherwise a METHOD action whose "method" key matches is run, and then,
   * separately, the extension object's method of that name is called.
   */
  private fun callPythonMethod(method: StandardExtensionMethod, parameter: String?) {
    if (method == StandardExtensionMethod.invoke && parameter != null && !StringUtils.isEmpty(parameter)) {
      val params = SyncRecord()
      try {
        // A parse failure is only logged, and the label checks below decide what happens next.
        params.readSet(Buffer().writeUtf8(parameter))
      } catch (e: IOException) {
        AppDebug.ALL.log(e)
      }
      // A moneybot URI finds its action by name first, then by action_idx. For example, an empty
      // name with action_idx 2 runs scriptActions[2] when at least three actions exist.
      if ("moneybot" == params.label) {
        val scriptName = params.getStr("action", null) ?: ""
        var script: ScriptReference? = null
        if (!StringUtils.isBlank(scriptName)) {
          script = scriptActions.firstOrNull { it.scriptName == scriptName }
        }
        if (script == null) {
          val scriptIdx = params.getInt("action_idx", -1)
          // A missing index reads as -1, and neither -1 nor an index past the end selects
          // anything.
          if (scriptIdx in scriptActions.indices) {
            script = scriptActions[scriptIdx]
          }
        }
        if (script != null) {
          runScript(script)
          return
        } else {
          // An unmatched moneybot URI falls through to the generic method dispatch below.
          if (Main.DEBUG) AppDebug.ALL.log("extension: '$moduleID' was asked to invoke URI: '$parameter' but couldn't handle it")
        }
      } else if (RUN_SCRIPT_URI_PREFIX == params.label) {
        // Records that init registers are matched by name only, and their stored action_idx is not
        // consulted.
        val scriptName = params.getStr("action", "")
        val script = scriptActions.firstOrNull { it.scriptName == scriptName }
        if (script != null) {
          runScript(script)
          return
        }
      }
    }
    val methodName = method.extensionObjectMethodName()
    val script = getScriptForMethod(methodName)
    if (script != null) {
      if (method.usesParameter()) {
        // The parameter is exposed to the METHOD script as pelnovia_extension_parameter.
        python["pelnovia_extension_parameter"] = PyString(parameter)
      }
      runScript(script)
    }

    // This runs even after a METHOD script handled the call, so both can react to the same event.
    if (extensionObject != null) {
      try {
        Main.mainObj.initializePythonInterpreter(python)
        python["pelnovia_this_fm"] = this
        // unload is called with no argument, and the other methods receive the parameter as a
        // Python string.
        val result = if (method.usesParameter()) {
          extensionObject!!.invoke(methodName, PyString(parameter))
        } else {
          extensionObject!!.invoke(methodName)
        }
      } catch (e: Throwable) {
        AppDebug.ALL.log("Error invoking python extension object '$moduleID' method: ${method.extensionObjectMethodName()}() with parameter: $parameter: $e", e)
      } finally {
        python["pelnovia_this_fm"] = null
        Main.mainObj.resetPythonInterpreter(python)
      }
    }
  }

  /**
   * Returns the first METHOD action whose "method" key equals the name; a null name gives null.
   */
  private fun getScriptForMethod(methodName: String?): ScriptReference? {
    if (methodName == null) return null
    return scriptActions.firstOrNull { it.scriptType == ActionType.METHOD && methodName == it.info.getStr("method", null) }
  }

  /**
   * Executes the action's script from the extension's class loader in the shared interpreter, with
   * the fixed parameter, this module and the reference exposed as globals. A missing file is only
   * logged.
   */
  private fun runScript(script: ScriptReference) {
    val inputStream = classloader.getResourceAsStream(script.scriptFile)
    if (inputStream != null) {
      try {
        Main.mainObj.initializePythonInterpreter(python)
        val fixedParameter = script.scriptFixedParameter
        python["pelnovia_script_fixed_parameter"] = fixedParameter
        python["pelnovia_this_fm"] = this
        python["pelnovia_extension_scriptreference"] = script
        // The second argument labels the executed code as extension(<module id>):<script file>,
        // and this label appears in Python tracebacks.
        python.execfile(inputStream, "extension(" + moduleMetaData.moduleID + "):" + script.scriptFile)
        // Only initializer scripts may publish pelnovia_extension; it is taken out of the
        // interpreter and then given the context and this module through initialize.
        if (script.scriptType == ActionType.INITIALIZER) {
          extensionObject = python["pelnovia_extension"]
          if (extensionObject != null) {
            python["pelnovia_extension"] = null
            extensionObject!!.invoke("initialize", Py.getAdapter().adapt(context), Py.getAdapter().adapt(this))
          }
        }
      } catch (pyException: PyException) {
        // Python errors are logged and swallowed, while other throwables propagate to the caller
        // after the cleanup below.
        AppDebug.ALL.log("Exception invoking python script: '${script.scriptFile}'; actionType=${script.scriptType}", pyException)
      } finally {
        // Cleanup runs on both success and failure, so globals from one script are not visible to
        // the next.
        python["pelnovia_script_fixed_parameter"] = null
        python["pelnovia_this_fm"] = null
        python["pelnovia_extension"] = null
        python["pelnovia_extension_scriptreference"] = null
        Main.mainObj.resetPythonInterpreter(python)
      }
    } else {
      AppDebug.ALL.log("ERROR - could not find/open file: '${script.scriptFile}' skipping....")
    }
  }

  override fun getName(): String {
    return moduleMetaData.moduleName
  }

  /**
   * Installs an extension built at run time from a Python object rather than from script files.
   * setup records the metadata and class loader, the object's initialize receives the app object
   * and this module, and the module is then added to the app.
   */
  fun installRuntimeExtension(main: Main, extensionID: String, metadata: StreamTable, classloader: ClassLoader?, extensionObject: PyObject?) {
    setup(main, extensionID, metadata, null, classloader, false)
    this.extensionObject = extensionObject
    synchronized(this) {
      if (!initialized) {
        if (extensionObject != null) {
          try {
            python["pelnovia_this_fm"] = this
            // If initialize throws, initialized stays false and the module is not added, and the
            // exception propagates after the cleanup.
            extensionObject.invoke("initialize", Py.getAdapter().adapt(main), Py.getAdapter().adapt(this))
          } finally {
            python["pelnovia_this_fm"] = null
            Main.mainObj.resetPythonInterpreter(python)
          }
        }
        AppDebug.ALL.log("loaded runtime python extension '$extensionID', extension object: $extensionObject")
        initialized = true
        main.addFeatureModule(this)
      }
    }
  }

  /**
   * Calls the app makes on an extension, with the Python method name each maps to and whether it
   * passes its single parameter.
   */
  private enum class StandardExtensionMethod {
    handle_event, unload, invoke, context;

    fun extensionObjectMethodName(): String {
      return when (this) {
        handle_event -> "handle_event"
        unload -> "unload"
        invoke -> "invoke"
        context -> "getActionsForContext"
      }
    }

    fun usesParameter(): Boolean {
      return when (this) {
        handle_event -> true
        unload -> false
        invoke -> true
        context -> true
      }
    }
  }

  companion object {
    /**
     * Label of the records that init registers for menu actions; callPythonMethod matches it to
     * run a script by name.
     */
    private const val RUN_SCRIPT_URI_PREFIX = "_runscript"
  }
}
