/*
 * Describes a pluggable extension and holds its identity, metadata and class loader, which are
 * filled in once by setup or setupInternal. Both setup methods share the hasBeenSetup flag, so
 * only the first call on an instance takes effect and later calls return without changing
 * anything. The id, metadata and loader then feed the URI, icon path, display name, resource
 * lookup, class-loader cleanup and debug text. Subclasses supply invoke and getName and may
 * override the lifecycle and UI hooks, which do nothing by default.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.awt.Image
import java.io.File
import java.io.InputStream
import javax.swing.Action

abstract class FeatureModule protected constructor() {
    /**
     * Set by setup and checked by both setup methods, so a second setup call cannot replace the
     * context, id or metadata of a module already set up.
     */
    private var hasBeenSetup = false
    protected var context: FeatureModuleContext? = null
        private set
    var sourceFile: File? = null
        private set
    private var classLoader: ClassLoader? = null
    /**
     * Accessing this before setup or setupInternal throws UninitializedPropertyAccessException.
     * That also affects idStr, uRI, toString, getIconImage and getResourceAsStream.
     */
    protected lateinit var moduleID: String
    private lateinit var moduleInfo: ModuleMetaData

    /** True if this is a built-in FeatureModule  */
    var isBundled: Boolean = true
        private set
    /** True if this FeatureModule is a verified extension  */
    var isVerified: Boolean = false
        private set

    /**
     * Marks the module as not bundled and keeps the given file and class loader. A null cl makes
     * getResourceAsStream fall back to this class's own loader.
     */
    @Synchronized
    fun setup(
        context: FeatureModuleContext,
        moduleID: String,
        info: StreamTable,
        moduleFile: File?,
        cl: ClassLoader?,
        isVerified: Boolean
    ) {
        if (this.hasBeenSetup) {
            return
        }
        isBundled = false
        sourceFile = moduleFile
        this.context = context
        this.moduleID = moduleID
        this.isVerified = isVerified
        moduleInfo = ModuleMetaData(info)
        this.hasBeenSetup = true
        classLoader = cl
    }

    /**
     * Delegates to setup with no file or loader and isVerified true. The call nests safely because
     * both methods lock the same instance monitor, which is reentrant.
     */
    @Synchronized
    fun setupInternal(context: FeatureModuleContext, moduleID: String, info: StreamTable) {
        if (this.hasBeenSetup) {
            return
        }
        setup(context, moduleID, info, null, null, true)
        this.hasBeenSetup = true
        // Must come after setup, which has just set isBundled to false.
        isBundled = true
    }

    // convenience methods
    @get:JvmName("getIDStr")
    val idStr: String get() = moduleID

    /**
     * For an id of "abc" this gives "pelnovia:fmodule:abc".
     */
    val uRI: String get() = "pelnovia:fmodule:$moduleID"

    open fun init() {
        // do nothing
    }

    abstract fun invoke(uri: String)

    open fun handleEvent(appEvent: String) {
        // do nothing
    }

    open fun getActionsForContext(context: MDActionContext): List<Action> {
        return emptyList<Action>()
    }

    abstract fun getName(): String

    open fun getIconImage(): Image? {
        try {
            // The icon is looked up per module id, and any exception from the lookup yields null
            // rather than propagating.
            return ModuleUtil.getImage("/feature_module/" + this.moduleID + "/button_icon.gif")
        } catch (e: Exception) {
            return null
        }
    }

    val displayName: String
        /**
         * Get the name, along with the module name if it differs from the name
         */
        get() {
            val name = getName()
            val moduleName = this.moduleInfo.moduleName
            if (StringUtils.isBlank(name) && StringUtils.isBlank(moduleName)) {
                return "??display name unknown??"
            }
            // For example, name "Budget" with moduleName "Budget Tools" gives "Budget - Budget
            // Tools". A blank moduleName, or one equal to name, returns name alone.
            if (!StringUtils.isBlank(moduleName) && (name != moduleName)) {
                return "$name - $moduleName"
            } else {
                return name
            }
        }

    /**
     * @return The vendor of this extension
     */
    open val vendor: String get() = this.moduleInfo.vendor

    /**
     * @return A URL to information about this extension
     */
    open val vendorURL: String get() = this.moduleInfo.vendorURL

    /**
     * @return The human-readable description provided by the extension
     */
    open val description: String get() = this.moduleInfo.description

    /**
     * @return The build number from this extension's metadata
     */
    val build: Int get() = this.moduleInfo.build

    /**
     * @return A copy of the [ModuleMetaData] for this extension
     */
    val moduleMetaData: ModuleMetaData get() = this.moduleInfo.duplicate()

    fun getResourceAsStream(resourcePath: String): InputStream? {
        var myCL = this.classLoader
        // Bundled modules have no loader of their own, so they resolve resources through the
        // loader that loaded their class.
        if (myCL == null) {
            myCL = this.javaClass.getClassLoader()
        }
        val result = myCL.getResourceAsStream(resourcePath)
        if (result == null) {
            AppDebug.DEBUG.log { "extension " + this.moduleID + " unable to load resource: " + resourcePath }
        }
        return result
    }

    open fun unload() {
        // if you have allocated any resources or threads, perform the clean-up here
    }

    open fun cleanup() {
        // if you have allocated anything outside of the context of this application, release them here
    }

    protected fun _cleanup() {
        // Only a loader created as an FMClassLoader is unloaded. Bundled modules, whose loader is
        // null, skip this step.
        if (classLoader is ModuleLoader.FMClassLoader) {
            val fmClassLoader = classLoader as ModuleLoader.FMClassLoader
            fmClassLoader.unload()
        }
    }

    override fun toString(): String {
        return getName() + "(" + this.moduleID + ")"
    }

    /**
     * With simpleDebugInfo true the result looks like "extension 'Name' id: 'x' (build: 5)". With
     * false, the type, flags and supported build range are added before the closing parenthesis.
     */
    fun toDebugString(simpleDebugInfo:Boolean): String {
        val sb = StringBuilder()
        sb.append("extension")
        val displayName = this.displayName
        sb.append(" '").append(displayName).append("'")
        val id = this.moduleID
        sb.append(" id: '").append(id).append("'")
        val build = this.build
        sb.append(" (build: ").append(build)
        if (!simpleDebugInfo) {
            val extensionType = this.moduleInfo.extensionType
            val isBundled = this.isBundled
            val isVerified = this.isVerified
            val isMacSandboxFriendly = this.moduleInfo.isMacSandboxFriendly
            val minimumSupportedBuild = this.moduleInfo.minimumSupportedBuild
            sb.append(", type: '").append(extensionType).append("'")
            sb.append(", isBundled: ").append(isBundled)
            sb.append(", isVerified: ").append(isVerified)
            sb.append(", isMacSandboxFriendly: ").append(isMacSandboxFriendly)
            sb.append(", minimumSupportedBuild: ").append(minimumSupportedBuild)
            sb.append(", maximumSupportedBuild: ").append(this.moduleInfo.maximumSupportedBuild)
        }
        sb.append(")")
        return sb.toString()
    }

    companion object {
        const val MONEYBOT_INVOKE_TARGET: String = "moneybot"
    }
}
