/*
 * Lists one book's address book entries, sorted with AddressBook.comparator, and keeps the list,
 * its selection and the Edit and Delete buttons in step with the book. Each change (add, edit,
 * delete) goes through the book's AddressBook or the entry itself and then calls reloadEntries,
 * which rebuilds the list model from the book rather than patching it. Adding and editing open an
 * AddressBookEntryWindow and act only if it was not canceled.
 */
package com.pelnovia.apps.md.view.gui.addressbook;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AddressBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * The book's address book (Tools menu): the entries by name, with buttons to add, edit and delete
 * them. Entries are edited in an AddressBookEntryWindow.
 */
public class AddressBookWin extends SecondaryDialog {
  private final AccountBook book;
  private final Frame parent;
  private final DefaultListModel<AddressBookEntry> listModel = new DefaultListModel<>();
  private final JList<AddressBookEntry> entryList = new JList<>(listModel);
  private final JButton editButton;
  private final JButton deleteButton;

  public AddressBookWin(PelnoviaGUI mdGUI, AccountBook book, Frame parent) {
    super(mdGUI, parent, mdGUI.getResources().getString("tools_address_book"), false);
    this.book = book;
    this.parent = parent;

    entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Edit and Delete follow the selection and are enabled only while an entry is selected.
    entryList.addListSelectionListener(e -> updateButtons());
    entryList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click edits the selected entry, the same as the Edit button.
        if (e.getClickCount() == 2) editSelected();
      }
    });

    JButton newButton = new JButton(strings.new___);
    editButton = new JButton(strings.edit);
    deleteButton = new JButton(strings.delete);
    JButton doneButton = new JButton(strings.done);
    newButton.addActionListener(e -> addEntry());
    editButton.addActionListener(e -> editSelected());
    deleteButton.addActionListener(e -> deleteSelected());
    doneButton.addActionListener(e -> goAway());

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(newButton);
    buttons.add(editButton);
    buttons.add(deleteButton);
    buttons.add(doneButton);

    JPanel p = new JPanel(new BorderLayout(0, 8));
    p.setBorder(new EmptyBorder(12, 12, 12, 12));
    p.add(new JScrollPane(entryList), BorderLayout.CENTER);
    p.add(buttons, BorderLayout.SOUTH);
    getContentPane().add(p);

    reloadEntries();
    setSize(420, 360);
    setLocationRelativeTo(parent);
  }

  private AddressBook getAddressBook() {
    return book.getAddresses();
  }

  void reloadEntries() {
    // The selection is read before the model is cleared, which drops it, and is restored
    // afterwards by value; an entry no longer in the book stays unselected.
    AddressBookEntry selected = entryList.getSelectedValue();
    List<AddressBookEntry> entries = getAddressBook().getAllEntries();
    entries.sort(AddressBook.comparator);
    listModel.clear();
    for (AddressBookEntry entry : entries) listModel.addElement(entry);
    if (selected != null) entryList.setSelectedValue(selected, true);
    updateButtons();
  }

  private void updateButtons() {
    boolean hasSelection = entryList.getSelectedValue() != null;
    editButton.setEnabled(hasSelection);
    deleteButton.setEnabled(hasSelection);
  }

  void addEntry() {
    // The new entry starts with an empty name and is added to the book only if the window was not
    // canceled; a canceled one is dropped.
    AddressBookEntry entry = new AddressBookEntry(book);
    entry.setName("");
    AddressBookEntryWindow win = new AddressBookEntryWindow(entry, mdGUI, parent);
    win.setVisible(true);
    if (win.wasCanceled()) return;
    getAddressBook().addEntry(entry);
    reloadEntries();
    // Selects the new entry after the rebuild, scrolling it into view.
    entryList.setSelectedValue(entry, true);
  }

  private void editSelected() {
    AddressBookEntry entry = entryList.getSelectedValue();
    if (entry == null) return;
    AddressBookEntryWindow win = new AddressBookEntryWindow(entry, mdGUI, parent);
    win.setVisible(true);
    if (win.wasCanceled()) return;
    // syncItem runs only when the edit was not canceled; the rebuild then re-sorts the list, since
    // a changed name can move the entry.
    entry.syncItem();
    reloadEntries();
  }

  private void deleteSelected() {
    AddressBookEntry entry = entryList.getSelectedValue();
    if (entry == null) return;
    // Nothing is removed unless the user confirms.
    if (!mdGUI.askQuestion(this, strings.delete, strings.confirm_delete_addrbkentry)) return;
    getAddressBook().removeEntry(entry);
    reloadEntries();
  }
}
