/*
 * Modal dialog that collects a name, a base currency and a starter content type for a new account
 * book, then creates and initializes that book. The constructor builds a default currency table
 * and lays the controls out on a grid. The currency row appears only when multi-currency is
 * enabled. The OK button panel calls buttonPressed, which checks the chosen name against existing
 * files, creates the book, fills it from the chosen contents resource and closes the dialog.
 * Callers read wasCancelled and getNewAccountBook after it closes. The edit-currency button edits
 * the same currency table that the combo's model wraps.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Create a new account book with certain contents
 */
public class CreateFileWindow extends SecondaryDialog
  implements ActionListener, OKButtonListener, ItemListener
{
  private JButton editCurrencyButton;
  private JComboBox<String> fileTypeChoice;
  private JComboBox currencyTypeChoice;
  private JTextArea fileDescriptionArea;
  private final JTextField fileNameField;

  private CurrencyTable currencyTable;
  private CurrencyModel currencyModel;
  private PelnoviaGUI pelnoviaGUI;
  /**
   * Starts true, so closing the dialog any way other than a successful OK counts as a cancel.
   */
  private boolean wasCancelled = true;

  private Frame parentFrame;
  private ResourceBundle resources;
  private Main main;
  /**
   * Stays null until OK finds an unused name and the book is created.
   */
  private AccountBook newBook;

  public CreateFileWindow(Frame parent, PelnoviaGUI mdGUI)
  {
    super(mdGUI, parent, mdGUI.getStr("new_file_win_title"), true);
    parentFrame = parent;
    pelnoviaGUI = mdGUI;
    main = mdGUI.getMain();
    resources = mdGUI.getResources();

    // This flag decides two things: whether the default table is single-currency (it is passed
    // negated) and whether the currency row is shown.
    boolean multiCurrency = main.getSourceInformation().getMultiCurrencyEnabled();

    // get the currency table
    currencyTable = CurrencyTable.createDefaultTable(resources.getString("default_currency"), !multiCurrency);

    // make the new controls to choose file options
    String[] fileTypes = {
       resources.getString("new_file_type0"),
       resources.getString("new_file_type1")
    };

    // The selected index picks the resource keys by suffix: "new_file_desc" plus the index for the
    // description, and "new_file_contents" plus the index for the book contents. Only indexes 0
    // and 1 exist.
    fileTypeChoice = new JComboBox<String>(fileTypes);
    fileTypeChoice.setSelectedIndex(0);
    fileTypeChoice.addItemListener(this);

    editCurrencyButton = new JButton(resources.getString("edit..."));
    fileDescriptionArea = new JTextArea(resources.getString("new_file_desc0"));
    fileDescriptionArea.setEditable(false);
    fileDescriptionArea.setBorder(null);
    fileDescriptionArea.setOpaque(false);
    fileDescriptionArea.setLineWrap(true);
    fileDescriptionArea.setWrapStyleWord(true);

    // The combo shows the shared currency table through this model. Its initial selection is the
    // table's base type, which is also what OK uses when the currency row is hidden.
    currencyModel = new CurrencyModel(currencyTable, 0);
    currencyTypeChoice = new JComboBox(currencyModel);
    currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

    // handle closing ourself
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(new BorderLayout());
    JPanel infoPanel = new JPanel(gridbag);
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    mainPanel.add(infoPanel, BorderLayout.CENTER);
    // buttonPressed treats button number 0 as OK and 2 as cancel; other numbers do nothing.
    mainPanel.add(new OKButtonPanel(mdGUI, this, 3),
                  BorderLayout.SOUTH);
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Grid row counter. It advances after the last cell of each row, so rows stay in order even
    // when the currency row is skipped.
    int currentY = 0;

    // put in the header
    JLabel firstLabel = new JLabel(resources.getString("new_file_header"),
            SwingConstants.CENTER);

    infoPanel.add(firstLabel, AwtUtil.getConstraints(0, currentY++, 1, 2, 3, 1,
                                                     true, true));
    infoPanel.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(0, currentY++, 0, 0,
                                                                      1, 1,
                                                                      true, true));

    // put a text field for the name of the file
    JLabel fileNameLabel = new JLabel(resources.getString("account_book_name")+": ");
    // The default name is an unused book file name with its extension stripped, so the suggestion
    // does not collide with an existing book.
    fileNameField = new JTextField(StringUtils.stripExtension(AccountBook.getUnusedFriendlyFile().getName()));
    infoPanel.add(fileNameLabel, AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1,
                                                     true, true));
    infoPanel.add(fileNameField, AwtUtil.getConstraints(1, currentY++, 1, 0, 1, 1,
                                                     true, true));
    infoPanel.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(0, currentY++, 0, 0,
                                                                      1, 1,
                                                                      true, true));

    // multi-currency we must choose the default currency
    if (multiCurrency) {
      // In single-currency mode this whole row is left out and the combo keeps the base type
      // selected above.
      infoPanel.add(new JLabel(resources.getString("new_file_currency")+": ",
                               SwingConstants.RIGHT),
                    AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, true));
      infoPanel.add(currencyTypeChoice, AwtUtil.getConstraints(1, currentY, 1, 0, 1, 1,
                                                               true, true));
      infoPanel.add(editCurrencyButton, AwtUtil.getConstraints(2, currentY++, 0, 0, 1, 1,
                                                               true, true));
    }

    infoPanel.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(0, currentY++, 0, 1,
                                                                      1, 1,
                                                                      true, false));

    // and a label/choice to choose what type of file to create
    infoPanel.add(new JLabel(resources.getString("new_file_type")+": ",
                             SwingConstants.RIGHT),
                  AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, true));
    infoPanel.add(fileTypeChoice, AwtUtil.getConstraints(1, currentY++, 1, 0, 2, 1,
                                                         true, true));

    infoPanel.add(Box.createVerticalStrut(10),
                  AwtUtil.getConstraints(1, currentY++, 1, 0, 2, 1,
                                         true, true));
    infoPanel.add(fileDescriptionArea, AwtUtil.getConstraints(1, currentY++, 1, 0, 2, 1,
                                                              true, true));

    // make sure we're taking up as much space as possible
    infoPanel.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(0, currentY++, 1, 1,
                                                                      3, 1,
                                                                      true, true));

    // The description area takes the header label's font, so it looks like label text rather than
    // an input field.
    fileDescriptionArea.setFont(firstLabel.getFont());

    // listen for clicks on the edit-currency button
    editCurrencyButton.addActionListener(this);

    // Sets the description for the current selection, because the selection was made before the
    // listener was attached.
    fileTypeSelected();

    // setup window
    AwtUtil.setupWindow(this, 530, 300, parentFrame);
  }

  private void fileTypeSelected()
  {
    int selectedType = fileTypeChoice.getSelectedIndex();
    // The index is -1 when nothing is selected; returning early avoids looking up the key
    // "new_file_desc-1".
    if (selectedType < 0) return;
    fileDescriptionArea.setText(resources.getString("new_file_desc"+selectedType));
  }

  public boolean wasCancelled()
  {
    // Also true after an OK press that stopped on an existing name: wasCancelled is then false but
    // newBook is still null.
    return wasCancelled || newBook == null;
  }

  public AccountBook getNewAccountBook()
  {
    return newBook;
  }

  @Override
  public void goneAway() {
    // Releases the currency model when the dialog closes.
    currencyModel.goneAway();
  }

  /**
   * Called by the OKButtonPanel when one of its buttons is pressed
   */
  public void buttonPressed(int buttonNum)
  {
    if (buttonNum == 0) {
      wasCancelled = false;
      
      // The combo's model supplies CurrencyType items, so the cast holds for whatever base
      // currency is selected.
      CurrencyType baseCurrency = (CurrencyType) currencyTypeChoice.getSelectedItem();

      // For example, index 1 reads "new_file_contents1", and the replace then rewrites the
      // resource path prefix to the localized strings location.
      String fileType = resources.getString("new_file_contents"+fileTypeChoice.getSelectedIndex());
      // re-map the resource path to the localized strings location
      fileType = fileType.replace("/com/pelnovia/apps/md/view/resources/", "/localized/strings/");

      // get the values the user has chosen
      currencyTable.setBaseType(baseCurrency);

      // If a book with this name already exists, the name is selected, an error is shown and the
      // dialog stays open so the user can type another name.
      File bookFile = AccountBook.getBookFileForName(fileNameField.getText());
      if (bookFile.exists()) {
        fileNameField.selectAll();
        JOptionPane.showMessageDialog(this, resources.getString("account_book_already_exists"), resources.getString("try_again"), JOptionPane.ERROR_MESSAGE);
        fileNameField.requestFocusInWindow();
        return;
      }

      // A book is created only after the existence check passes, so an existing book is never
      // opened in its place.
      newBook = AccountBook.accountBookForFolder(bookFile);
      // initialize it with the contents specified by the user's choices
      newBook.initializeAccounts(currencyTable, fileType);
      // Closes only on success; a failed name check returns above without closing.
      goAway();
    } else if (buttonNum == 2) {
      wasCancelled = true;
      goAway();
    }
  }

  public void actionPerformed(ActionEvent evt)
  {
    // The editor changes the same currency table the combo model wraps, and resynchronize runs
    // once setVisible returns so the combo reflects those changes.
    if (evt.getSource() == editCurrencyButton) {
      // edit the currency table
      EditCurrencyWindow ecw = new EditCurrencyWindow(parentFrame, currencyTable, resources, pelnoviaGUI.getMain(), pelnoviaGUI);
      ecw.setVisible(true);
      currencyModel.resynchronize();
    }
  }

  public void itemStateChanged(ItemEvent evt)
  {
    // Only changes from the file type combo update the description text.
    if (evt.getSource() == fileTypeChoice) {
      fileTypeSelected();
    }
  }
}
