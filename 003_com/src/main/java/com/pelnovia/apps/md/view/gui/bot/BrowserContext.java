package com.pelnovia.apps.md.view.gui.bot;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.olb.HttpCollector;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * Callbacks a robot browser uses to reach the main application: importing downloads, the open
 * book, status and closing.
 */
public interface BrowserContext {

  PelnoviaGUI getGUI();

  /**
   * Trigger the Pelnovia file-download process for the specified collection.
   * @param collection data to import
   * @return true if the import seemed to be successful
   */
  boolean handleDownloadedFile(HttpCollector collection);

  /**
   * @return the currently open book
   */
  AccountBook getBook();

  /**
   * Update the status message and the progress.
   * @param statusMsg text updating the user on what is happening
   * @param progress indicates 0.0 - 1.0 upon completion of an operation
   */
  void setStatus(String statusMsg, double progress);

  /**
   * Close the browser view.
   */
  void closeBrowser();
}
