/*
 * Keeps its own deepClone of a module's metadata table and exposes typed fields, each with a
 * default for an absent key; several fields accept either of two key names. getMetaInfo and
 * duplicate hand out further deepClone copies rather than the held table.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.util.StreamTable

class ModuleMetaData(info: StreamTable) {
    private var metaInfo: StreamTable

    init {
        // Clones the table passed in instead of keeping the caller's reference.
        metaInfo = info.deepClone()
    }

    val isMacSandboxFriendly: Boolean
        get() = metaInfo.getBoolean("mac_sandbox_friendly", true)

    val moduleName: String
        get() {
            // Prefers 'name', then 'module_name', then the empty string; both keys are read
            // through getLocalizedValue.
            val value = metaInfo.getLocalizedValue("name", null)
                ?: return metaInfo.getLocalizedValue("module_name", null) ?: ""
            return value
        }

    val moduleID: String
        get() = metaInfo.getStr("id", null) ?: "unknown"

    val moduleDownloadURL: String
        get() = metaInfo.getStr("module_url", null) ?: ""

    /**
     * Reads 'desc' first, then 'module_desc', then falls back to the empty string.
     */
    val description: String
        get() = metaInfo.getStr("desc", null) ?: metaInfo.getStr("module_desc", null) ?: ""

    val extensionType: String
        get() = metaInfo.getStr("extension_type", null) ?: "java"

    val vendor: String
        get() = metaInfo.getStr("vendor", null) ?: "?"

    /**
     * 'vendor_url' wins; 'vendor.url' is only the default passed to getString, and null from both
     * gives the empty string.
     */
    val vendorURL: String
        get() = metaInfo.getString("vendor_url", metaInfo.getStr("vendor.url", null)) ?: ""

    val build: Int
        get() = metaInfo.getInt("module_build", 0)

    val size: String
        get() = metaInfo.getStr("module_size", null) ?: ""

    val minimumSupportedBuild: Int
        get() = metaInfo.getInt("minbuild", 0)

    /**
     * A missing maxbuild gives 9999999 here, while ModuleLoader treats a missing maxbuild as
     * Long.MAX_VALUE.
     */
    val maximumSupportedBuild: Int
        get() = metaInfo.getInt("maxbuild", 9999999)

    /**
     * Get the raw meta info data. This should only be used for
     * information that cannot be queried via the other methods of
     * this class.
     *
     * @return a copy of the StreamTable of the metainfo
     */
    fun getMetaInfo(): StreamTable {
        return metaInfo.deepClone()
    }

    /**
     * Duplicate this instance.
     */
    fun duplicate(): ModuleMetaData {
        // Clones before the constructor clones again, so the new instance shares no table with
        // this one.
        return ModuleMetaData(metaInfo.deepClone())
    }

    override fun toString(): String {
        return "ModuleMetaData: " + moduleName + "(" + moduleID + ") - metaInfo: " + metaInfo
    }
}
