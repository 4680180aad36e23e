package com.pelnovia.apps.md.view.gui;

import com.pelnovia.util.Platform;
import com.zaltaria.util.StringUtils;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

public class MDFileDialog extends FileDialog {
  public MDFileDialog(final Dialog parent, final String title, final int mode) {
    super(parent, title, mode);
  }

  public MDFileDialog(final Frame parent, final String title, final int mode) {
    super(parent, title, mode);
  }

  public MDFileDialog(final Frame parent) {
    super(parent, "", FileDialog.LOAD);
  }

  public MDFileDialog(final Frame parent, final String title) {
    super(parent, title, FileDialog.LOAD);
  }

  /*
   * The filename filter is not applied on macOS 10.13 and later.
   */
  @Override
  public synchronized void setFilenameFilter(final FilenameFilter filter) {
    // A null filter is ignored rather than clearing an earlier one. On those macOS versions
    // selections come back unfiltered, so callers must check the chosen file themselves.
    if (filter != null && !(Platform.isOSX() && Platform.isOSXVersionAtLeast(10013000))) {
      super.setFilenameFilter(filter);
    }
  }

  /**
   * Shows the dialog with a file name made from the given base name (unsafe characters left out)
   * and extension, and returns the chosen file, or null when the dialog was cancelled.
   */
  public File showAndReturnFile(String defaultBaseFilename, String defaultExtension) {
    String base = StringUtils.stripNonFilenameSafeCharacters(defaultBaseFilename);
    if (!base.isEmpty()) {
      setFile(defaultExtension == null || defaultExtension.isEmpty() ? base : base + "." + defaultExtension);
    }
    setVisible(true);
    String file = getFile();
    String dir = getDirectory();
    if (file == null || dir == null) {
      return null;
    }
    return new File(dir, file);
  }
}
