/*
 * Unpacks a zip archive into a temporary folder and, if it holds a .pelnovia entry, asks the user
 * for a name under which to open it as a new account book. loadArchiveFromFile unzips, builds this
 * dialog and, once setVisible returns, reads unarchivedData, which only a successful
 * okButtonPressed sets. okButtonPressed moves the unpacked book into the default container under
 * the chosen name. It can also flag the book's IDs for reset, and it makes the book current.
 * Errors appear in errorLabel, and any edit to the name clears them.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Window that offers to open a *.pelnovia file unzipped from an archive as a new account book.
 */
public class OpenArchiveWindow extends SecondaryDialog {
    private final File unarchivedTempFile;
    private final JTextField nameField;
    private final JCheckBox keepSyncSettingsCheckbox;
    private final JLabel errorLabel;
    /**
     * Stays null unless okButtonPressed succeeds; cancelling or a failed attempt leaves
     * loadArchiveFromFile returning null.
     */
    private AccountBookWrapper unarchivedData = null;

    private OpenArchiveWindow(PelnoviaGUI mdGUI, MainFrame parentFrame, File unarchivedTempFile, String baseFilename) {
        super(mdGUI, parentFrame, mdGUI.strings().open_archive_title + ": " + baseFilename, true);
        this.unarchivedTempFile = unarchivedTempFile;
        JPanel p = new JPanel(new GridBagLayout());

        // Suggests the archive's base name, adjusted to a file name not yet used in the default
        // container, with the extension stripped for display.
        final String defaultName = StringUtils.stripExtension(
                AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, baseFilename).getName());

        nameField = new JTextField(defaultName);
        keepSyncSettingsCheckbox = new JCheckBox(strings.restore_keep_sync_settings, true);

        // Answer code 0 runs the OK path, which may keep the dialog open to show an error; any
        // other code closes it at once.
        OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, answerCode -> {
            if (answerCode == 0) {
                okButtonPressed();
            } else {
                goAwayNow();
            }
        }, 3);
        int y = 0;
        p.add(
                new JTextPanel(strings.open_archive_description),
                GridC.getc(0, y++).wxy(1,1).colspan(2).bottomInset(20)
        );
        p.add(
                new JLabel(mdGUI.getResources().labelify(strings.new_account_book)),
                GridC.getc(0, y).label()
        );
        p.add(
                nameField,
                GridC.getc(1, y).field()
        );
        // A strut in the name field's cell gives that row a minimum height of 36 before y
        // advances.
        p.add(Box.createVerticalStrut(36), GridC.getc(1, y++));
        p.add(
                keepSyncSettingsCheckbox,
                GridC.getc(1, y++).field()
        );
        p.add(
                new JTextPanel(strings.restore_keep_sync_settings_desc),
                GridC.getc(1, y++).field()
        );
        errorLabel = new JLabel(" ");
        errorLabel.setForeground(mdGUI.getColors().errorMessageForeground);
        p.add(
                errorLabel,
                GridC.getc(1, y++).field().topInset(12)
        );

        p.add(
                buttonPanel,
                GridC.getc(0, y).fillx().wx(1.0f).topInset(20).colspan(2)
        );

        p.setBorder(BorderFactory.createEmptyBorder(18,18,18,18));

        // Any kind of edit clears a previous error, such as the name already existing, so stale
        // messages never linger.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                errorLabel.setText(" ");
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                errorLabel.setText(" ");
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                errorLabel.setText(" ");
            }
        });

        setContentPane(p);
        setEscapeKeyCancels(true);
        pack();
        setSize(getPreferredSize());
        setLocationRelativeTo(parentFrame);
    }

    private void okButtonPressed() {
        // Both are cleared at the start, so only the outcome of this attempt is kept or shown.
        unarchivedData = null;
        errorLabel.setText(" ");

        // move the unzipped data into our own internal storage
        String bookName = nameField.getText().trim();
        // The trimmed name, for example "  Home " becoming "Home", maps to a book file in the
        // default container; if one already exists, this returns before the temp data is touched.
        File newBookFile = AccountBook.getBookFileForName(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, bookName);
        if (newBookFile.exists()) {
            errorLabel.setText(strings.account_book_already_exists);
            return;
        }
        // Rename is tried first; if it fails, the folder is copied instead and the temporary copy
        // stays where it was.
        if(!unarchivedTempFile.renameTo(newBookFile)){
            // the rename failed, so fall back to copying the folder
            try {
                IOUtils.copyFolder(unarchivedTempFile, newBookFile);
            } catch (IOException e) {
                errorLabel.setText(strings.move_internal_storage_failed + ": " + e);
                return;
            }
        }
        AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(newBookFile);
        if (wrapper != null) {
            // Unchecking the keep-sync box sets the UUID reset flag on the wrapper before it
            // becomes the current book.
            if(!keepSyncSettingsCheckbox.isSelected()) {
                wrapper.setUUIDResetFlag(true);
            }
            // Stored before the dialog goes away, so loadArchiveFromFile can return it after
            // setVisible returns.
            unarchivedData = wrapper;
            goAway();
            mdGUI.getMain().setCurrentBook(wrapper);
        } else {
            // No result is stored and the dialog stays open, so the user can try again or cancel.
            System.err.println("There was an error restoring data from the unarchived folder");
            mdGUI.beep();
        }
    }

    /**
     * Unzips the provided file and, if it contains a *.pelnovia file, displays the window for
     * opening it as a new book. Returns the opened book, or null if none was opened.
     */
    public static AccountBookWrapper loadArchiveFromFile(
            PelnoviaGUI mdGUI, MainFrame parentFrame, File fileToOpen)
    {
        // For example, Backup.zip gives the base name Backup, which is used in the dialog title
        // and in the suggested book name.
        String baseFilename = StringUtils.stripExtension(fileToOpen.getName());


        File tmpFolder = IOUtils.createTempFolder();
        IOUtils.openZip(fileToOpen, tmpFolder.getAbsolutePath());

        // Only the first .pelnovia entry at the top level of the unzipped folder is offered. If
        // none is found, null is returned and the temp folder stays in place.
        String[] zipContents = tmpFolder.list((dir, name) -> name.endsWith(".pelnovia"));
        // File.list returns null if the folder cannot be read, and that case is handled the same
        // way as finding no match.
        if (zipContents != null && zipContents.length > 0) {
            // we found a valid pelnovia file in the contents! load it.
            File tmpMDFile = new File(tmpFolder, zipContents[0]);
            OpenArchiveWindow window = new OpenArchiveWindow(mdGUI, parentFrame, tmpMDFile, baseFilename);
            window.setVisible(true);
            // Read once setVisible returns: this is null if the user cancelled or the move did not
            // succeed.
            return window.getResultingBook();
        }
        return null;
    }

    private AccountBookWrapper getResultingBook() {
        return unarchivedData;
    }
}
