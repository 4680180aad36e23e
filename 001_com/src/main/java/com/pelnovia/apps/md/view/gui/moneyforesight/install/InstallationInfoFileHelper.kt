package com.pelnovia.apps.md.view.gui.moneyforesight.install

import com.google.gson.Gson
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson

import java.io.File

/**
 * This helper class holds the machine-local installation state file
 * and the JSON mapper used for it.
 */
class InstallationInfoFileHelper(
    private val installationInfoFile: File
) {
    /**
     * The shared Foresight Gson instance is used so this file is read and written with the same
     * mappings as other Foresight JSON.
     */
    private val jsonMapper: Gson = ForesightGson.GSON
}
