/*
 * Read-only view of an institution's SyncRecord, reading entries through OnlineKeys names.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.tiksync.SyncRecord

class InstitutionInfo(private val info: SyncRecord) {

    fun getName(): String? {
        return this.getName("")
    }

    fun getName(defaultName: String?): String? {
        return this.info.getStr(OnlineKeys.INSTITUTION_NAME, defaultName)
    }

    val iD: String?
        get() {
            // Falls back to "unknown" when no id entry exists.
            return this.info.getStr(OnlineKeys.ID, "unknown")
        }

    val encodedIcon: String?
        get() {
            return this.info.getStr(OnlineKeys.INSTITUTION_LOGO, null)
        }

    val isValid: Boolean
        get() {
            // Needs an id plus at least one other entry.
            return this.info.size > 1 && this.info.containsKey(OnlineKeys.ID)
        }
}
