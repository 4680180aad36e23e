/*
 * Calls FileUtils.backupFileIfNecessary on a small book folder, with backup.location pointing at a
 * temporary folder. The first call has backups off; the next runs daily with two days kept. old()
 * writes a file and sets its modification time, giving each earlier archive its age. The new
 * archive is named after the book, today's date as yyyy-MM-dd and the archive extension. The test
 * checks its content and which earlier archives remain.
 */
package com.pelnovia.apps.md.controller.io;

import static com.pelnovia.apps.md.controller.Common.ARCHIVE_FILE_EXTENSION;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.BackupOption;
import com.pelnovia.apps.md.controller.UserPreferences;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The automatic backup that a save makes (preference "backup"): what is written where, and which old days go. */
class BackupRulesTest {

  @TempDir Path tmp;

  @Test
  void dailyBackupKeepsTheNewestDaysOfThisBookOnly() throws Exception {
    UserPreferences prefs = UserPreferences.getInstance(new File(tmp.toFile(), "config.dict"));
    File book = new File(tmp.toFile(), "Home.pelnovia");
    // The book folder only needs one file, so its presence in the archive shows the folder was
    // packed.
    Files.createDirectories(book.toPath().resolve("safe"));
    Files.writeString(book.toPath().resolve("safe/settings"), "data");
    File backups = new File(tmp.toFile(), "backups");
    prefs.setSetting("backup.location", backups.getAbsolutePath());

    prefs.setBackupOption(BackupOption.none);
    FileUtils.backupFileIfNecessary(book, prefs, true, null);
    assertFalse(backups.exists(), "no backups when they are off");

    prefs.setBackupOption(BackupOption.daily);
    // The folder is made here because the call with backups off left none.
    prefs.setNumUniqueBackupDaysToKeep(2);
    backups.mkdirs();
    // A day in milliseconds; this book's archives are 3, 2 and 1 days old, and the other book's is
    // 9 days old.
    long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
    File older = old(backups, "Home.a" + ARCHIVE_FILE_EXTENSION, now - 3 * day);
    File old = old(backups, "Home.b" + ARCHIVE_FILE_EXTENSION, now - 2 * day);
    File yesterday = old(backups, "Home.c" + ARCHIVE_FILE_EXTENSION, now - day);
    File otherBook = old(backups, "Office.a" + ARCHIVE_FILE_EXTENSION, now - 9 * day);
    FileUtils.backupFileIfNecessary(book, prefs, true, null);

    // Built with the local date format used for today's archive name.
    File today = new File(backups, "Home." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ARCHIVE_FILE_EXTENSION);
    try (ZipFile zip = new ZipFile(today)) {
      assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("safe/settings")), "the book's folder is in the archive");
    }
    // With two days kept, today's archive and Home.c remain while Home.b and Home.a are removed;
    // Office.a survives despite its age because its name belongs to another book.
    assertTrue(yesterday.exists(), "today and yesterday are the two days kept");
    assertFalse(old.exists());
    assertFalse(older.exists());
    assertTrue(otherBook.exists(), "another book's backups are left alone");

  }

  /**
   * setLastModified must succeed, or the file would not carry the age the test gives it.
   */
  private static File old(File dir, String name, long modified) throws Exception {
    File f = new File(dir, name);
    Files.writeString(f.toPath(), "old");
    assertTrue(f.setLastModified(modified));
    return f;
  }
}
