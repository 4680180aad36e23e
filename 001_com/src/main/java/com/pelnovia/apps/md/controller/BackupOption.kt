package com.pelnovia.apps.md.controller

import com.zaltaria.util.AppDebug

enum class BackupOption {
    none,
    daily,
    dailyPlus;

    /**
     * The first entry is the written value; the rest are also accepted when reading.
     */
    val preferenceValues: List<String>
        get() =
            when (this) {
                none ->
                    listOf("no_backup")
                daily ->
                    listOf("daily", "every_x_days")
                dailyPlus ->
                    listOf("daily_plus", "every_close", "every_save", "every_time")
            }

    val preferenceValue: String
        get() =
            preferenceValues.first()

    val isIntraDayBackupOption: Boolean
        get() =
            this == dailyPlus

    companion object {
        @JvmStatic
        val defaultOption: BackupOption
            get() =
                daily

        @JvmStatic
        fun forPreferenceValue(setting: String?): BackupOption {
            // A missing setting means daily, with no log entry.
            if (setting == null) {
                return this.defaultOption
            }

            // An unknown string is logged and mapped to daily.
            return entries.firstOrNull {
                it.preferenceValues.contains(setting)
            }.let {
                when (it) {
                    null -> {
                        AppDebug.ALL.log("Unrecognized backup option: $setting - will return default: ${this.defaultOption}")
                        this.defaultOption
                    }
                    else ->
                        it
                }
            }
        }
    }
}
