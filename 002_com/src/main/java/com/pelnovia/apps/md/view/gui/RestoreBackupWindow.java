/*
 * Builds the restore picker that the class comment describes. The constructor scans the backup
 * folder for archives that belong to the account book, wraps each one in a BackupFileInfo, sorts
 * them, and hands them to a single-selection JList. Every selection change, plus one call at the
 * end of construction, routes through updateRestoreAction, which enables Restore only while a row
 * is selected. The Restore action copies the selection into selectedInfo before closing, Cancel
 * leaves it untouched, and isNowVisible clears it on each showing.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.StringUtils;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog listing this book's backup archives, most recently modified first; after it closes,
 * getSelectedFile() reports the chosen archive, or null if no archive was restored.
 */
public class RestoreBackupWindow extends SecondaryDialog {

  private MDAction cancel;
  private MDAction ok;

  /**
   * Stays null unless Restore was pressed during the current showing; getSelectedFile reads it.
   */
  private BackupFileInfo selectedInfo = null;
  /**
   * Filled and sorted once in the constructor; backupsExist reports whether it is empty.
   */
  private ArrayList<BackupFileInfo> files = new ArrayList<BackupFileInfo>();
  private JList fileList;
  /**
   * Uses the default locale's date-time style and is shared by every BackupFileInfo.
   */
  private DateFormat dateFmt = DateFormat.getDateTimeInstance();
  private AccountBook accountBook;

  public RestoreBackupWindow(PelnoviaGUI mdGUI, AccountBook book) {
    super(mdGUI, (java.awt.Frame) null, mdGUI.getStr("r_b_title"), true);
    this.accountBook = book;
    
    for (File f : getArchiveFiles()) {
      files.add(new BackupFileInfo(f));
    }
    // Sorting must happen before setListData copies the order into the list, or rows would appear
    // in folder order.
    Collections.sort(files);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(16, 16, 10, 16));

    fileList = new JList();
    fileList.setListData(files.toArray());
    fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fileList.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent listSelectionEvent) {
            updateRestoreAction();
        }
    });

    fileList.setCellRenderer(new RestoreOptionRenderer());

    cancel = new MDAction(mdGUI, "cancel_txn") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            goAwayNow();
        }
    };

    ok = new MDAction(mdGUI, "restore_button") {
        @Override
        public void actionPerformed(ActionEvent evt) {
            selectedInfo = (BackupFileInfo) (fileList.getSelectedValue());
            goAway();
        }
    };
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.add(new JButton(cancel), GridC.getc(0, 0));
    // The weighted strut takes the spare width, so Cancel sits at the left edge and Restore at the
    // right.
    buttonPanel.add(Box.createHorizontalStrut(100), GridC.getc(1, 0).wx(1.0f));
    buttonPanel.add(new JButton(ok), GridC.getc(2, 0));

    // The "{acct_set_name}" placeholder in the localized text is replaced with the book's name.
    String restoreMsg = StringUtils.replaceAll(mdGUI.getStr("restore_message"), "{acct_set_name}", accountBook.getName());
    p.add(new JTextPanel(restoreMsg), GridC.getc(0, 0).fillx().insets(0, 0, 10, 0));

    p.add(new JScrollPane(fileList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth());

    // Shares cell (0,1) with the scroll pane, so that row is at least 200 pixels tall even when
    // there are few archives.
    p.add(Box.createVerticalStrut(200), GridC.getc(0, 1));

    p.add(buttonPanel, GridC.getc(0, 2).fillx().insets(10, 0, 0, 0));

    getContentPane().add(p);
    // Nothing is selected yet, so this starts the Restore button disabled.
    updateRestoreAction();
    AwtUtil.setupWindow(this, 4);

  }

  private List<File> getArchiveFiles() {
    FileFilter archiveFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
          // The book name may appear anywhere in the file name, not only as a prefix.
          if (file.getName().endsWith(".moneydancearchive") && file.getName().contains(accountBook.getName())) {
            return true;
          }
          return false;
        }
      };

    // The archives are listed from the folder the backups are written to: the chosen location
    // while it is ticked, else the default backup folder.
    File backupDir = FileUtils.getBackupDir(prefs);
    ArrayList<File> files = new ArrayList<File>();
    File[] fileList = backupDir.listFiles(archiveFileFilter);
    // listFiles returns null when the folder is missing or cannot be read; the result is then an
    // empty list and backupsExist is false.
    if (fileList!=null) {
      for (File f: fileList) {
        files.add(f);
      }
    }
    return files;
  }

  @Override
    public void isNowVisible() {
    super.isNowVisible();
    // Clears any choice left over from an earlier showing, so reopening and cancelling reports
    // null.
    selectedInfo = null;
  }

  private void updateRestoreAction() {
    Object selItem = fileList.getSelectedValue();
    boolean enabled = (selItem != null);
    ok.setEnabled(enabled);
  }

  public boolean backupsExist() {
    return !(files.isEmpty());
  }

  class BackupFileInfo implements Comparable<BackupFileInfo> {

    File file;
    private String dateStr;
    private String descStr;

    BackupFileInfo(File f) {
      file = f;
      dateStr = dateFmt.format(new Date(f.lastModified()));
      descStr = f.getName();
    }

    // Sorts the most recently modified backups first
    @Override
    public int compareTo(BackupFileInfo backupFileInfo) {
      // Subtracts this file's time from the other's, so newer files sort first. For example, this
      // at 100 and the other at 200 gives 100, so this returns 1 and the newer file goes ahead.
      // Returning only the sign avoids narrowing the long to an int.
      long val = backupFileInfo.file.lastModified() - file.lastModified();
      if (val < 0) {
        return -1;
      }
      if (val > 0) {
        return 1;
      }
      return 0;
    }
  }
  
  public File getSelectedFile() {
    BackupFileInfo info = selectedInfo;
    if(info == null) return null;
    return info.file;
  }

  /**
   * One panel is reused for every row, so each call must reset the text and colours it touches.
   */
  private class RestoreOptionRenderer extends JPanel implements ListCellRenderer {

    private JLabel mainLabel;
    private JLabel secondaryLabel;

    RestoreOptionRenderer() {
      super(new GridBagLayout());
      // A single space gives the labels a nonzero height before the first real value is set.
      mainLabel = new JLabel(" ");
      Font mainFont = mainLabel.getFont();
      mainLabel.setFont(mainFont.deriveFont(Font.BOLD));
      secondaryLabel = new JLabel(" ");
      // Secondary text is one point smaller than the bold main line.
      secondaryLabel.setFont(mainFont.deriveFont(Font.PLAIN, mainFont.getSize2D() - 1f));

      add(mainLabel, GridC.getc(0, 0).wx(1.0f).fillboth().insets(2, 6, 2, 6));
      add(secondaryLabel, GridC.getc(0, 1).wx(1.0f).fillboth().insets(0, 10, 2, 6));
    }

    @Override
    public Component getListCellRendererComponent(JList jList, Object o, int index, boolean selected, boolean hasFocus) {
      if (!(o instanceof BackupFileInfo)) {
        // Any value that is not a BackupFileInfo is shown with a "??" prefix instead of being
        // rendered as an archive.
        mainLabel.setText("??" + o);
        secondaryLabel.setText("");
        return this;
      }

      BackupFileInfo info = (BackupFileInfo) o;
      mainLabel.setText(info.descStr);

      secondaryLabel.setText(info.dateStr);
      MDColors colors = mdGUI.getColors();
      if (selected) {
        // Selected rows use a different background depending on whether the list has focus.
        this.setBackground(hasFocus ? colors.registerSelectedBG : colors.registerUnfocusedSelectedBG);
        mainLabel.setForeground(colors.registerSelectedFG);
        secondaryLabel.setForeground(colors.registerSelectedFG);
      } else {
        this.setBackground(colors.defaultBackground);
        mainLabel.setForeground(colors.defaultTextForeground);
        secondaryLabel.setForeground(colors.secondaryTextFG);
      }
      return this;
    }
  }
}
