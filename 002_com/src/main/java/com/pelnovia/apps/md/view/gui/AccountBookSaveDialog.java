/*
 * Asks for a name for a new account book in a modal dialog, using a JOptionPane as the content
 * pane of a JDialog. The field starts with an unused name suggested from the default folder.
 * Clicking Create or pressing Enter resolves the name to a file in that folder. If no such file
 * exists, the file is stored and the dialog hides; otherwise an error is shown and the dialog
 * stays open. The caller shows the dialog and then reads getBookFile().
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class AccountBookSaveDialog extends JDialog implements ActionListener, PropertyChangeListener {
    private String typedText = null;
    private JTextField textField;
    private JOptionPane optionPane;
    private String btnCreate, btnCancel;
    /**
     * Stays null unless a Create with a non-existing file succeeded, so null after the dialog
     * closes means it was cancelled or closed.
     */
    private File bookFile = null;

    private final Resources resources;

    public AccountBookSaveDialog(Frame aFrame, Resources resources, Icon icon) {
        // Modal, so a caller's setVisible(true) blocks until clearAndHide() hides the dialog.
        super(aFrame, true);
        this.resources = resources;

        btnCancel = resources.getString("cancel");
        btnCreate = resources.getString("create");

        setTitle(resources.getString("new_account_book"));
        textField = new JTextField(24);

        // suggest an appropriate non-existing file name
        String defaultName = StringUtils.stripExtension(
                AccountBook.getUnusedFriendlyFileInBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER).getName()
        );
        textField.setText(defaultName);

        String namePrompt = resources.getString("account_book_name") + ": ";
        // JOptionPane shows these message objects stacked: the prompt text above the text field.
        Object[] array = {namePrompt, textField};

        Object[] options = {btnCreate, btnCancel};

        // Because a custom options array is given, the two localized strings become the buttons,
        // and options[0] makes Create the initial (default) button.
        optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,
                JOptionPane.YES_NO_OPTION, icon, options, options[0]);

        setContentPane(optionPane);

        // The window does not hide itself; closing sets CLOSED_OPTION on the pane, which
        // propertyChange treats like Cancel because it is not btnCreate.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                optionPane.setValue(new Integer(
                        JOptionPane.CLOSED_OPTION));
            }
        });

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent ce) {
                textField.requestFocusInWindow();
            }
        });

        // Enter in the field routes through actionPerformed, which sets btnCreate as the value,
        // the same path as clicking Create.
        textField.addActionListener(this);

        optionPane.addPropertyChangeListener(this);

        pack();
        setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent e) {
        optionPane.setValue(btnCreate);
    }

    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // The reset to UNINITIALIZED_VALUE below fires another change event; the check after this
        // line makes that event return at once.
        if (isVisible()
                && (e.getSource() == optionPane)
                && (JOptionPane.VALUE_PROPERTY.equals(prop) ||
                JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
            Object value = optionPane.getValue();

            if (value == JOptionPane.UNINITIALIZED_VALUE) {
                return;
            }

            // Resetting the value means a second click on the same button is a real change and
            // fires again; without it, a retry after the error would send no event.
            optionPane.setValue(
                    JOptionPane.UNINITIALIZED_VALUE);

            if (btnCreate.equals(value)) {
                File _bookFile = AccountBook.getBookFileForName(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, textField.getText());
                if (!_bookFile.exists()) {
                    bookFile = _bookFile;
                    clearAndHide();
                } else {
                    textField.selectAll();
                    JOptionPane.showMessageDialog(
                            this,
                            resources.getString("account_book_already_exists"),
                            resources.getString("try_again"),
                            JOptionPane.ERROR_MESSAGE);
                    typedText = null;
                    textField.requestFocusInWindow();
                }
            } else {
                typedText = null;
                clearAndHide();
            }
        }
    }

    public void clearAndHide() {
        // Emptying the field before hiding means a reused dialog does not show the previous name.
        textField.setText(null);
        setVisible(false);
    }

    public File getBookFile() {
        return bookFile;
    }

}
