/*
 * Stores the preferences file helper given at construction in a final field. The class declares no
 * methods.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.install;

import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferencesFileHelper;

public final class InstallationService {

    private final ForesightUserPreferencesFileHelper preferencesFileHelper;

    public InstallationService(ForesightUserPreferencesFileHelper preferencesFileHelper) {
        this.preferencesFileHelper = preferencesFileHelper;
    }

}
