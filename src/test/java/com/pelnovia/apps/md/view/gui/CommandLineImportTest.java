package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.controller.Main;
import com.zaltaria.pelnovia.model.AccountBook;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** A QIF file named on the command line is imported into a new book once the program is up (needs a display). */
class CommandLineImportTest {

  @Test
  void fileGivenOnTheCommandLineBecomesTheOpenBook() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    // not a @TempDir: the program still writes the new book in the background when the test ends
    Path home = Files.createTempDirectory("cmdline");
    System.setProperty("user.home", home.toString());
    File qif = home.resolve("Holiday.qif").toFile();
    Files.writeString(qif.toPath(), "!Account\nNCash\nTBank\n^\n!Type:Bank\nD07/01/2024\nT-12.00\nPFerry\n^\n");
    Thread start = new Thread(() -> Main.main(new String[] {qif.getAbsolutePath()}), "test-start");
    start.setDaemon(true);
    start.start();
    ImportExportJobsTest.click(null, "I Accept");
    ImportExportJobsTest.click("Check For Updates", "Cancel");
    ImportExportJobsTest.click("QIF Import", "Import");
    AccountBook book = (AccountBook) ImportExportJobsTest.waitFor(() ->
        Main.mainObj == null || Main.mainObj.getCurrentAccountBook() == null ? null : Main.mainObj.getCurrentAccountBook());
    assertEquals("Holiday", book.getName());
    assertEquals(-1200, ImportExportJobsTest.parent(ImportExportJobsTest.acct(book, "Cash"), "Ferry").getValue());
  }
}
