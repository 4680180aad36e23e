/*
 * Writes a changed preference through one helper, reads it back with a second helper on the same
 * file, and checks that an empty file gives the defaults. Writing happens off the calling thread,
 * so the first test polls the file's length before building the second helper.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.prefs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Foresight module keeps its settings in a JSON file under the user's home folder. */
class ForesightUserPreferencesFileHelperTest {

  @Test
  void changedSettingIsWrittenAndReadBack(@TempDir Path home) throws Exception {
    // The .moneyforesight folder does not exist yet, and the later assertions need the helper to
    // create it when writing.
    File file = new File(home.toFile(), ".moneyforesight/foresight-user-prefs.json");
    ForesightUserPreferencesFileHelper first = new ForesightUserPreferencesFileHelper(file);
    assertFalse(first.isPreferenceFilePresentOnStartup());
    assertTrue(first.getForesightUserPreferences().showGettingStartedDialog());

    first.getForesightUserPreferences().setDontShowGettingStartedDialog(true);
    // written on the helper's own thread
    for (int i = 0; i < 100 && file.length() == 0; i++) {
      Thread.sleep(50);
    }

    ForesightUserPreferencesFileHelper second = new ForesightUserPreferencesFileHelper(file);
    assertTrue(second.isPreferenceFilePresentOnStartup());
    assertFalse(second.getForesightUserPreferences().showGettingStartedDialog());
    // A setting that was never changed still reads as its default of true.
    assertTrue(second.getForesightUserPreferences().showPromptToGenerateTransactionReminders());
  }

  @Test
  void emptyFileGivesTheDefaults(@TempDir Path home) throws Exception {
    File file = new File(home.toFile(), "foresight-user-prefs.json");
    // An empty file exists but holds no JSON, and reading it is expected to fall back to the
    // defaults instead of failing.
    assertTrue(file.createNewFile()); // as left by an interrupted write
    assertTrue(new ForesightUserPreferencesFileHelper(file).getForesightUserPreferences().showGettingStartedDialog());
  }
}
