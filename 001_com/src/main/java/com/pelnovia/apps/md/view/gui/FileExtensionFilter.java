package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;

import javax.swing.filechooser.FileFilter;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts the files whose extension is one of a list (the class that 2020.2 kept inside PelnoviaGUI,
 * now on its own so that other windows can use it), with an optional default extension for saving.
 */
public class FileExtensionFilter extends FileFilter implements FilenameFilter {
  /**
   * Holds lowercase entries without leading dots; accept compares lowercased names against it.
   */
  private List<String> extensions = new ArrayList<String>();
  private final String defaultExtension;

  public FileExtensionFilter(List<String> extensions) {
    this(extensions, null);
  }

  public FileExtensionFilter(List<String> extensions, String defaultExtension) {
    // The default extension is kept as given: not lowercased and not stripped of dots.
    this.defaultExtension = defaultExtension;
    // Extensions are stored lowercase, without leading dots. Null or blank entries are skipped,
    // so ".pelnovia" and "md" are both valid input.
    for(String s : extensions) {
      if (s == null)
        continue;
      // All leading dots are dropped, so "..md" becomes "md".
      while (s.startsWith("."))
        s = s.substring(1);
      // Checked after the dots are removed, so an entry of "." alone is skipped too.
      if (StringUtils.isBlank(s))
        continue;
      this.extensions.add(s.toLowerCase());
    }
  }

  /** the extension that a saved file gets when the user typed none, or null */
  public String getDefaultExtension() {
    return defaultExtension;
  }

  @Override
  public boolean accept(File dir, String name) {
    if (name == null)
      return false;
    int dotIdx = name.lastIndexOf('.');
    // The extension is the text after the last dot. A name with no dot, or whose only dot is the
    // first character, such as ".md", has no extension and is rejected. "Book.MD" matches "md".
    String extension = (dotIdx <= 0 ? null : name.substring(dotIdx + 1).toLowerCase());
    // A name ending in a dot gives "", which never matches because blank entries are not stored.
    // An empty list accepts no file.
    return extension == null ? false : extensions.contains(extension);
  }

  @Override
  public boolean accept(File f) {
    if (f == null)
      return false;
    // Only the name decides. The parent directory is passed on but is not used.
    return accept(f.getParentFile(), f.getName());
  }

  @Override
  public String getDescription() {
    return "Pelnovia Files";
  }
}
