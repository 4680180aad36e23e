/*
 * Checks UserPreferences by writing settings to config.dict and reading them back in a fresh
 * instance. The first test sets each kind of value and writes the file. A second getInstance(file)
 * then stands for the next start: it is a new object, and the no-argument getInstance returns it.
 * The second test never writes and checks what the typed getters return for absent or malformed
 * values.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamVector;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The config.dict settings store: what is set is there at the next start; typed values and defaults. */
class UserPreferencesTest {
  @TempDir
  Path root;

  @Test
  void settingsWrittenAreReadAtNextStart() throws Exception {
    File configFile = root.resolve("config.dict").toFile();
    // getInstance with a file builds a new instance from that file, which the assertions after the
    // write rely on.
    UserPreferences prefs = UserPreferences.getInstance(configFile);
    prefs.setSetting("gen.data_dir", "/data/books");
    prefs.setSetting("net.use_proxy", true);
    prefs.setSetting("print.last_check_type", 2);
    prefs.setSizeSetting("gui.winsize-main", new Dimension(800, 600));
    prefs.setXYSetting("gui.winloc-main", new Point(10, 20));
    StreamVector files = new StreamVector();
    files.add("a.qif");
    prefs.setSetting("external_files", files);
    prefs.addModule("myext", false);
    prefs.setBackupOption(BackupOption.none);
    // Check settings are kept per index: index 1 gets voucher_checks, while index 0 below still
    // falls back to the default.
    prefs.setCheckSetting(1, "print.check_type", "voucher_checks");
    prefs.writeSettings(configFile);
    // The raw file must hold the value, so writeSettings really wrote to disk.
    assertTrue(Files.readString(configFile.toPath()).contains("/data/books"));

    UserPreferences next = UserPreferences.getInstance(configFile);
    assertNotSame(prefs, next);
    assertSame(next, UserPreferences.getInstance());
    assertEquals("/data/books", next.getSetting("gen.data_dir"));
    assertTrue(next.getBoolSetting("net.use_proxy", false));
    assertEquals(2, next.getIntSetting("print.last_check_type", 0));
    assertEquals(new Dimension(800, 600), next.getSizeSetting("gui.winsize-main"));
    assertEquals(new Point(10, 20), next.getXYSetting("gui.winloc-main", 0, 0));
    assertEquals("a.qif", next.getVectorSetting("external_files", null).get(0));
    assertArrayEquals(new String[] {"myext"}, next.getModuleIDs());
    // Stored as false by addModule, so the default true passed here is not used.
    assertFalse(next.getModuleInfo("myext").getBoolean("verify", true));
    assertEquals(BackupOption.none, next.getBackupOption());
    assertEquals("voucher_checks", next.getCheckSetting(1, "print.check_type", "standard"));
    assertEquals("standard", next.getCheckSetting(0, "print.check_type", "standard"));
  }

  @Test
  void missingOrMalformedValuesGiveTheDefaults() {
    UserPreferences prefs = UserPreferences.getInstance(root.resolve("none.dict").toFile());
    // Neither "wide" as a size nor "1,5x" as a number parses, so the getters below return their
    // defaults.
    prefs.setSetting("gui.winsize-x", "wide");
    prefs.setSetting("print.offset", "1,5x");
    assertNull(prefs.getSizeSetting("gui.winsize-x"));
    assertEquals(new Point(3, 4), prefs.getXYSetting("gui.winloc-x", 3, 4));
    assertEquals(1.5, prefs.getDoubleSetting("print.offset", 1.5));
    assertEquals(7, prefs.getIntSetting("absent", 7));
    // A plain string is not a vector, so the default null comes back.
    assertNull(prefs.getVectorSetting("gui.winsize-x", null));
    // an extension installed without stored info is verified
    assertTrue(prefs.getModuleInfo("unknown").getBoolean("verify", true));
    // With no backup setting stored, the option is daily.
    assertEquals(BackupOption.daily, prefs.getBackupOption());
    prefs.setSetting("gen.data_dir", "x");
    // Setting null removes the value, so the default is returned.
    prefs.setSetting("gen.data_dir", (String) null);
    assertEquals("dflt", prefs.getSetting("gen.data_dir", "dflt"));
  }
}
