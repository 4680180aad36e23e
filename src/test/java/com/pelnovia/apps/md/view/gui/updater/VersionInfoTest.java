/*
 * Parses version lists written as StreamTable text and checks which running builds are asked to
 * update, which build is the latest, and what change notes are read. It also saves the
 * update-check choice to a preferences file and reads it back.
 */
package com.pelnovia.apps.md.view.gui.updater;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.zaltaria.util.StreamTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The version list as the update server sends it (which builds it asks to update, its change notes) and the update-check choice. */
class VersionInfoTest {

  /**
   * VersionInfo is built from a StreamTable, so each test writes its list as table text and reads
   * it into a table first.
   */
  private static VersionInfo read(String text) throws Exception {
    StreamTable t = new StreamTable();
    t.readFrom(text);
    return new VersionInfo(t);
  }

  @Test
  void olderBuildsNeedTheUpdateAndTheChangeNotesAreRead() throws Exception {
    VersionInfo info = read("{\"current_version\" = \"2024.5\" \"current_build\" = \"5260\" \"changes\" = ["
                            + "{\"build\" = \"5260\" \"release_notes\" = \"<li>new</li>\"} {\"build\" = \"5253\"}]}");
    // 5253 is below current_build and needs the update; 5260, which is equal, and 5261, which is
    // newer, do not.
    assertTrue(info.needsUpdateFromBuild(5253));
    assertFalse(info.needsUpdateFromBuild(5260));
    assertFalse(info.needsUpdateFromBuild(5261));
    assertEquals(5260, info.getLatestBuild());
    // Both change entries are kept in list order, including the one without release notes.
    assertEquals(2, info.getChangeList().size());
    assertEquals("<li>new</li>", info.getChangeList().get(0).getChangesHTML());
  }

  @Test
  void aListWithoutABuildAsksEveryBuildToUpdate() throws Exception {
    VersionInfo info = read("{\"current_version\" = \"?\"}");
    assertTrue(info.needsUpdateFromBuild(5253));
    // With no current_build, the latest build reads as 0 and the change list is empty, yet build
    // 5253 is still asked to update.
    assertEquals(0, info.getLatestBuild());
    assertTrue(info.getChangeList().isEmpty());
  }

  @Test
  void theStartupCheckChoiceIsAskedOnceThenKeptInThePreferences(@TempDir File dir) throws Exception {
    // Each run gets a fresh config file, so the first read finds no saved choice.
    UserPreferences prefs = UserPreferences.getInstance(new File(dir, "config.dict"));
    assertEquals(Updater.UpdateOption.UNKNOWN, Updater.UpdateOption.optionFromPreferences(prefs));
    // UNKNOWN is saved last, which shows that saving it replaces the choice stored before it.
    for (Updater.UpdateOption choice : new Updater.UpdateOption[] {Updater.UpdateOption.PREVIEWS,
        Updater.UpdateOption.DONT_CHECK, Updater.UpdateOption.STABLE, Updater.UpdateOption.UNKNOWN}) {
      choice.saveToPreferences(prefs);
      assertEquals(choice, Updater.UpdateOption.optionFromPreferences(prefs));
    }
  }
}
