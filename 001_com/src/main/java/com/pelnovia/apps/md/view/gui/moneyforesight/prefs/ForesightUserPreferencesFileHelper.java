/*
 * Loads the foresight user preferences from a JSON file once, in the constructor, and keeps that
 * single instance. A listener attached to it writes the whole object back to the same file after
 * every property change. Writes are queued on one background thread, so they run in the order the
 * changes happened and the setter's caller never waits on disk I/O.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.prefs;

import com.pelnovia.apps.md.view.gui.moneyforesight.MoneyForesightRuntimeException;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson;
import com.pelnovia.apps.md.view.gui.moneyforesight.io.JsonFileHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used to read/write foresight user preferences to file storage.
 */
public class ForesightUserPreferencesFileHelper {
  
  private final ExecutorService fileWriterExecutorService = Executors.newSingleThreadExecutor();
  private final File foresightUserPreferencesFile;
  private final ForesightUserPreferences foresightUserPreferences;
  private boolean preferenceFileExisted;
  
  public ForesightUserPreferencesFileHelper(File foresightUserPreferencesFile) {
    NullArgumentException.throwIfNull(foresightUserPreferencesFile, "foresightUserPreferencesFile");
    
    // The file must be assigned before loading, because the loader reads this field.
    this.foresightUserPreferencesFile = foresightUserPreferencesFile;
    foresightUserPreferences = loadUserPreferences();
  }
  
  public ForesightUserPreferences getForesightUserPreferences() {
    return foresightUserPreferences;
  }
  
  private ForesightUserPreferences loadUserPreferences() {
    ForesightUserPreferences foresightUserPreferences = initUserPreferencesInstance();
    
    // Add property change listener to save any changes.
    foresightUserPreferences.addPropertyChangeListener(evt -> saveToFile(foresightUserPreferences));
    
    return foresightUserPreferences;
  }
  
  private ForesightUserPreferences initUserPreferencesInstance() {
    if (!this.foresightUserPreferencesFile.exists()) {
      return new ForesightUserPreferences();
    }
    
    try (FileReader reader = new FileReader(foresightUserPreferencesFile)) {
      // Set only once the reader has opened, so a missing or unopenable file leaves it false.
      preferenceFileExisted = true;
      
      ForesightUserPreferences loaded = ForesightGson.GSON.fromJson(reader, ForesightUserPreferences.class);
      // Gson returns null for an empty file, in which case defaults are used instead.
      return loaded != null ? loaded : new ForesightUserPreferences();
    } catch (IOException e) {
      // A problem loading user preferences is treated as unrecoverable.
      throw new MoneyForesightRuntimeException("Unrecoverable error loading user preferences file", e);
    }
  }
  
  private void saveToFile(ForesightUserPreferences foresightUserPreferences) {
    fileWriterExecutorService.execute(() -> {
      try {
        JsonFileHelper.writeJsonToFile(foresightUserPreferences, foresightUserPreferencesFile);
      } catch (IOException e) {
        // Thrown on the writer thread, so the setter that triggered the save never sees this
        // exception.
        throw new MoneyForesightRuntimeException("Error writing user preferences", e);
      }
    });
  }
  
  /**
   * Returns true if the preferences file existed on start-up.
   */
  public boolean isPreferenceFilePresentOnStartup() {
    return preferenceFileExisted;
  }
  
}
