/*
 * Edits one parent transaction in a form. setCurrentTransaction keeps the original, works on a
 * duplicate, and fills the date, check number, payee, amount, account, rate, status and memo
 * widgets from that duplicate. saveTransaction writes the widget values and the duplicate's splits
 * back into the original, then reports the original to the book's transaction set. The payment and
 * deposit fields together hold one signed amount, deposit minus payment. When the duplicate has
 * more than one split, the account, amount and rate widgets are disabled and splits are edited
 * through a SplitEditor. Leaving the payee field after an auto-completion can copy category, check
 * number, memo and splits from the matched transaction.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AddressBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Edits a copy of a ParentTxn; the changes are written back to the original when it is saved.
 */

public class TxnEditor
        extends JPanel
        implements ActionListener, AutoCompletable,
        KeyListener, FocusListener, TxnEditorInterface {

  /**
   * Static, so every editor instance shares this one value. It starts as the stripped date int
   * from Util and is overwritten by saveTransaction with the date of each transaction it saves.
   */
  public static int lastDate = Util.getStrippedDateInt();

  /**
   * preferencesUpdated, which the constructor calls, overwrites this from "gen.case_sensitive_ac"
   * with a default of false. The value is passed to matchPayee when the payee is auto-completed.
   */
  private boolean caseSensitiveAutoCompletion = true;

  /**
   * focusLost asks this completer whether the last payee completion succeeded before it copies
   * data from matchedTransaction.
   */
  private AutoCompletion payeeCompleter;

  // GUI Widgets

  private JDateField dateField;
  /**
   * This field is shown only when "gen.separate_tax_date" is set. While it is hidden,
   * saveTransaction copies the main date into it before it stores the tax date.
   */
  private JDateField taxDateField;

  private AccountChoice accountChoice;
  private JTextField payeeField;
  /**
   * These are resource keys, not display text. setLabels switches them to the credit-card keys and
   * looks them up through getStr only for accounts that are not asset, expense, liability or
   * income.
   */
  private String pmtLabel = "txn_debit";
  private String depLabel = "txn_credit";
  /**
   * These are the check-number strings for the current account, loaded from resources. Both the
   * combo box model and check-number auto-completion read from this list.
   */
  private List<String> checkNumTags = new ArrayList<String>();
  private StatusButton statusSelector;
  private JCurrencyField paymentField;
  private JCurrencyField depositField;
  private JComboBox checkNumField;
  /**
   * This is the combo box's editor component. Typed text stays here until saveTransaction copies
   * it into the selected item.
   */
  private JTextField checkNumTextField;
  private JButton splitsButton;
  private JButton deleteSplitsButton;
  private JTextArea memoField;
  /**
   * Its value is used as a reciprocal. saveTransaction and editSplits pass 1.0 / value to
   * getRawRate.
   */
  private ExchangeRateEditor rateEditor;

  private JLabel splitsLabel;
  private JLabel dateLabel;
  private JLabel taxDateLabel;
  private JLabel chkNumLabel;
  private JLabel statusLabel;
  private JLabel payeeLabel;
  private JLabel paymentLabel;
  private JLabel depositLabel;
  private JLabel accountLabel;
  private JLabel memoLabel;

  private AccountBook book;

  private Account account = null;
  private CurrencyType currencyType;
  private CurrencyTable currencyTable;

  /**
   * This is null whenever no transaction is loaded. All split edits are made here until
   * saveTransaction copies them across.
   */
  private ParentTxn currentTxn = null; // a reference to a copy of the original transaction
  private ParentTxn origTxn = null; // a reference to the original transaction

  private boolean isAsset = false;
  private boolean isExpense = false;
  private boolean isLiability = false;
  private boolean isIncome = false;
  /**
   * This is true when the loaded transaction's old ID is negative. It tells updateRateEditor
   * whether to reset the rate to the one for the transaction date, and saveTransaction clears it.
   */
  private boolean isNewTxn = false;

  private PelnoviaGUI mdGUI;

  private UserPreferences prefs;

  /**
   * Set by findAutoCompletions for the check-number field and not reset there, so a check-number
   * match from an earlier call survives a later call that finds nothing.
   */
  private String matchedCheckNum = null;
  /**
   * findAutoCompletions clears this and matchedAddressBookEntry each time it runs for the payee
   * field. focusLost reads them when the payee field loses focus.
   */
  private ParentTxn matchedTransaction = null;
  private AddressBookEntry matchedAddressBookEntry;
  private AddressSelector addressSelector;
  private AddressBook addressBook;

  /**
   * In online mode, saveTransaction skips the new-transaction count check. Online mode is also one
   * of the conditions under which focusLost copies the matched transaction's splits.
   */
  private boolean onlineMode = false;


  /**
   * Builds the widgets, places them on four sub-panels, and connects the listeners and tab order.
   * It ends by calling preferencesUpdated, which reads the settings and fills every blank label.
   * The book must supply currencies and addresses, and the GUI object must supply preferences.
   */
  public TxnEditor(PelnoviaGUI pelnoviaGUI, AccountBook book) {

    this.mdGUI = pelnoviaGUI;

    this.book = book;
    this.currencyTable = book.getCurrencies();
    this.currencyType = book.getCurrencies().getBaseType();

    prefs = mdGUI.getMain().getPreferences();

    addressBook = book.getAddresses();

    char dec = prefs.getDecimalChar();
    // The grouping character is the opposite of the decimal character: with ',' as the decimal,
    // grouping is '.', and with anything else it is ','.
    char groupChar = (dec == ',' ? '.' : ',');

    // One GridBagLayout instance serves this panel and each sub-panel. GridBagLayout stores
    // constraints per component, so the containers do not overwrite each other's settings.
    GridBagLayout gridbag = new GridBagLayout();
    this.setLayout(gridbag);

    JPanel acctPanel = new JPanel(gridbag);
    JPanel chkPanel = new JPanel(gridbag);
    JPanel datePanel = new JPanel(gridbag);
    JPanel descPanel = new JPanel(gridbag); // description panel

    dateField = new JDateField(mdGUI);
    taxDateField = new JDateField(mdGUI);
    // Sync the Date and Tax Date fields on a Ctrl/Cmd/Alt+Y
    KeyAdapter dateSynchronizer = new KeyAdapter() {
      // Ctrl, Alt or Meta plus Y in either date field copies the main date into the tax date,
      // never the other way.
      public void keyPressed(KeyEvent evt) {
        if ((evt.getSource() == dateField || evt.getSource() == taxDateField)
                && evt.getKeyCode() == KeyEvent.VK_Y
                && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown()))
          synchronizeDates();
      }
    };
    dateField.addKeyListener(dateSynchronizer);
    taxDateField.addKeyListener(dateSynchronizer);
    // The account list shows every account type and is editable.
    accountChoice = new AccountChoice(book, mdGUI);
    accountChoice.setShowBankAccounts(true);
    accountChoice.setShowCreditCardAccounts(true);
    accountChoice.setShowInvestAccounts(true);
    accountChoice.setShowIncomeAccounts(true);
    accountChoice.setShowExpenseAccounts(true);
    accountChoice.setShowAssetAccounts(true);
    accountChoice.setShowLiabilityAccounts(true);
    accountChoice.setShowLoanAccounts(true);
    accountChoice.setEditable(true);
    // Set min width of account field to half normal min width
    Dimension dim = accountChoice.getMinimumSize();
    // Halves only the minimum width, so a minimum of 200 by 24 becomes 100 by 24. This lets the
    // layout squeeze the combo box harder than its default.
    dim = new Dimension(dim.width / 2, dim.height);
    accountChoice.setMinimumSize(dim);

    addressSelector = new AddressSelector(mdGUI, book);

    payeeField = new JTextField(25);
    statusSelector = new StatusButton(mdGUI);

    paymentField = new JCurrencyField(currencyType, currencyTable, dec, groupChar);
    depositField = new JCurrencyField(currencyType, currencyTable, dec, groupChar);

    checkNumField = new JComboBox();
    checkNumField.setEditable(true);
    // The cast relies on the combo box's editor component being a JTextField.
    checkNumTextField = (JTextField) checkNumField.getEditor().getEditorComponent();

    memoField = new JTextArea(1, 10);
    memoField.setLineWrap(true);

    // force the tab key to change focus
    try {
      // In a JTextArea, Tab normally inserts a tab character. Rebinding the actions that the input
      // map ties to TAB and shift TAB makes the key move focus instead. If the lookup fails, the
      // catch logs the error and the default behaviour stays.
      InputMap memoIM = memoField.getInputMap();
      KeyStroke tabKS = KeyStroke.getKeyStroke("TAB");
      KeyStroke stabKS = KeyStroke.getKeyStroke("shift TAB");
      memoField.getActionMap().put(memoIM.get(tabKS), new AbstractAction("Move Focus Forwards") {
        @Override
        public void actionPerformed(ActionEvent e) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
      });
      memoField.getActionMap().put(memoIM.get(stabKS), new AbstractAction("Move Focus Forwards") {
        @Override
        public void actionPerformed(ActionEvent e) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
      });
    } catch (Throwable e) {
      System.err.println("unable to force tab key to change focus in memo field: " + e);
    }

    rateEditor = new ExchangeRateEditor(mdGUI, currencyTable, currencyType, this);

    // Buttons and labels start with a blank text so that setLabels can fill them from resources
    // and refill them whenever preferences change.
    splitsButton = new JButton(" ");
    deleteSplitsButton = new JButton(" ");

    dateLabel = new JLabel(" ", SwingConstants.RIGHT);
    taxDateLabel = new JLabel(" ", SwingConstants.RIGHT);
    chkNumLabel = new JLabel(" ", SwingConstants.RIGHT);
    statusLabel = new JLabel(" ", SwingConstants.RIGHT);
    payeeLabel = new JLabel(" ", SwingConstants.RIGHT);
    paymentLabel = new JLabel(" ", SwingConstants.LEFT);
    depositLabel = new JLabel(" ", SwingConstants.LEFT);
    accountLabel = new JLabel(" ");
    memoLabel = new JLabel(" ", SwingConstants.RIGHT);
    splitsLabel = new JLabel(" ", SwingConstants.RIGHT);

    //-------------------------------

    datePanel.add(dateLabel, AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
    datePanel.add(dateField, AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, true, GridBagConstraints.WEST));
    datePanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(1, 2, 0, 0, 1, 1, true, true));

    datePanel.add(taxDateLabel, AwtUtil.getConstraints(0, 3, 0, 0, 1, 1, true, true));
    datePanel.add(taxDateField, AwtUtil.getConstraints(1, 3, 1, 0, 1, 1, false, false, GridBagConstraints.WEST));
    datePanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(1, 4, 0, 0, 1, 1, true, true));

    datePanel.add(new JLabel(" "), AwtUtil.getConstraints(2, 1, 1, 0, 1, 1, false, false));

    chkPanel.add(chkNumLabel, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    chkPanel.add(checkNumField, AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, true, true));
    chkPanel.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(2, 0, 0, 0, 1, 1, true, true));
    chkPanel.add(statusSelector, AwtUtil.getConstraints(3, 0, 0, 0, 1, 1, true, true));
    chkPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));

    descPanel.add(addressSelector, AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, false, true));
    descPanel.add(payeeLabel, AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
    descPanel.add(payeeField, AwtUtil.getConstraints(2, 1, 1, 0, 1, 1, true, false));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(3, 1, 0, 0, 1, 1, true, true));
    descPanel.add(paymentLabel, AwtUtil.getConstraints(4, 0, 0, 0, 1, 1, true, true));
    descPanel.add(depositLabel, AwtUtil.getConstraints(6, 0, 0, 0, 1, 1, true, true));
    descPanel.add(paymentField, AwtUtil.getConstraints(4, 1, 1, 0, 1, 1, true, false));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(5, 1, 0, 0, 1, 1, true, true));
    descPanel.add(depositField, AwtUtil.getConstraints(6, 1, 1, 0, 1, 1, true, false));
    descPanel.add(accountLabel, AwtUtil.getConstraints(1, 2, 0, 0, 1, 1, true, true));
    descPanel.add(accountChoice, AwtUtil.getConstraints(2, 2, 1, 0, 1, 1, true, true));
    descPanel.add(rateEditor, AwtUtil.getConstraints(4, 2, 1, 0, 3, 2, true, true));
    descPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(2, 3, 0, 0, 1, 1, true, true));

    JPanel bottomPanel = new JPanel(gridbag);
    bottomPanel.add(memoLabel, AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, false, GridBagConstraints.SOUTH));
    bottomPanel.add(memoField, AwtUtil.getConstraints(1, 0, 1, 1, 1, 1, true, false, GridBagConstraints.SOUTH));
    bottomPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(2, 0, 0, 0, 1, 1, true, true));

    // splits button panel, to line up the split button and delete splits button
    JPanel splitsPanel = new JPanel(new GridLayout(2, 1));
    splitsPanel.setOpaque(false);
    splitsPanel.add(splitsButton);
    splitsPanel.add(deleteSplitsButton);

    bottomPanel.add(splitsPanel,
            AwtUtil.getConstraints(3, 0, 0, 1, 1, 1, true, false, GridBagConstraints.SOUTH));

    add(datePanel, AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
    add(chkPanel, AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
    add(descPanel, AwtUtil.getConstraints(0, 2, 1, 0, 2, 1, true, true));
    add(bottomPanel, AwtUtil.getConstraints(0, 4, 1, 0, 2, 1, true, false));

    // This cyan background is replaced by the "gui.txn_edit_bg" colour when preferencesUpdated
    // runs at the end of the constructor. The sub-panels are made non-opaque so that the editor's
    // background shows through them.
    setBackground(Color.cyan);
    rateEditor.setOpaque(false);
    chkPanel.setOpaque(false);
    datePanel.setOpaque(false);
    acctPanel.setOpaque(false);
    descPanel.setOpaque(false);
    bottomPanel.setOpaque(false);

    // Adjusts a purely numeric check number from the keyboard: '-' or '_' decreases it by one and
    // '+' or '=' increases it by one. For example, "1041" followed by '+' becomes "1042".
    KeyAdapter checkNumAdjuster = new KeyAdapter() {

      @Override
      public void keyTyped(KeyEvent evt) {
        // keyTyped only consumes these characters so they are not inserted into the text. The
        // number itself is changed in keyPressed.
        char ch = evt.getKeyChar();
        if (ch == '-' || ch == '_' || ch == '=' || ch == '+') {
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            evt.consume();
          }
        }
      }

      @Override
      public void keyPressed(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if (ch == '-' || ch == '_') {
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              // Both the selected item and the editor text are set so that the model and the
              // display agree, and hidePopup closes any list the key opened. If parseInt throws,
              // for example for a number beyond int range, the key is still consumed and the field
              // keeps its value.
              checkNumField.setSelectedItem(String.valueOf((Integer.parseInt(chkNumVal) - 1)));
              checkNumTextField.setText(String.valueOf((Integer.parseInt(chkNumVal) - 1)));
              checkNumField.hidePopup();
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
        } else if (ch == '+' || ch == '=') { // shift+=
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              checkNumField.setSelectedItem(String.valueOf((Integer.parseInt(chkNumVal) + 1)));
              checkNumTextField.setText(String.valueOf((Integer.parseInt(chkNumVal) + 1)));
              checkNumField.hidePopup();
            } catch (Throwable t) {
              t.printStackTrace();
            }
          } // ask for a "next" check#
          else if (chkNumVal.length() == 0 && account != null) {
            evt.consume();
            checkNumField.setSelectedItem(String.valueOf(account.getNextCheckNumber()));
            checkNumTextField.setText(String.valueOf(account.getNextCheckNumber()));
            checkNumField.hidePopup();
          }
        }
      }
    };

    // This object handles action events from the address selector and both split buttons.
    // actionPerformed tells them apart by event source.
    addressSelector.addActionListener(this);

    deleteSplitsButton.addActionListener(this);
    deleteSplitsButton.setOpaque(false);

    splitsButton.addActionListener(this);
    // Alt+L works through the mnemonic, and L with the accelerator mask works anywhere in the
    // focused window. Both deliver an event whose source is splitsButton, so actionPerformed
    // starts editSplits either way.
    splitsButton.setMnemonic(KeyEvent.VK_L);
    splitsButton.registerKeyboardAction(this, "edit_transaction_splits",
            KeyStroke.getKeyStroke(KeyEvent.VK_L, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    splitsButton.setOpaque(false);

    // The check-number completer is not stored. findAutoCompletions and getTextForObject tell the
    // two fields apart by identity.
    payeeCompleter = new AutoCompletion(this, payeeField);
    new AutoCompletion(this, checkNumTextField);

    payeeField.addFocusListener(this);
    paymentField.addKeyListener(this);
    depositField.addKeyListener(this);
    checkNumTextField.addFocusListener(this);
    memoField.addFocusListener(this);
    // The adjuster goes on the editor text field because that is the component that receives the
    // key events, not the combo box.
    checkNumTextField.addKeyListener(checkNumAdjuster);
    // A list entry wrapped in '<' and '>' is taken as a request for the account's next check
    // number, and that number replaces the entry. When no account is set, the entry is left as it
    // is.
    checkNumField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        String chk = String.valueOf(checkNumField.getSelectedItem());
        if (chk.startsWith("<") && chk.endsWith(">") && account != null) {
          checkNumField.setSelectedItem(String.valueOf(account.getNextCheckNumber()));
          checkNumField.hidePopup();
        }
      }
    });

    // Changing the account refreshes the rate editor. For a new transaction, this also resets the
    // rate to the one for the transaction date.
    accountChoice.addAccountSelectionListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        updateRateEditor(isNewTxn);
      }
    });

    // TAB ORDER HERE
    dateField.setNextFocusableComponent(checkNumField.getEditor().getEditorComponent());
    ((JComponent) checkNumField.getEditor().getEditorComponent()).setNextFocusableComponent(payeeField);

    // The explicit tab chain runs date, check number, payee, payment, deposit, account, rate,
    // status and then memo. From memo, Tab continues through the focus manager.
    payeeField.setNextFocusableComponent(paymentField);
    paymentField.setNextFocusableComponent(depositField);
    depositField.setNextFocusableComponent(accountChoice.getEditor().getEditorComponent());
    ((JComponent) accountChoice.getEditor().getEditorComponent()).setNextFocusableComponent(rateEditor);
    accountChoice.setNextFocusableComponent(rateEditor);
    rateEditor.setNextFocusableComponent(statusSelector);
    statusSelector.setNextFocusableComponent(memoField);

    // This fills every label and loads the date format, decimal characters, background colour and
    // tax-date visibility.
    preferencesUpdated();

    PelnoviaLAF.installUIRecursive(this);

    setBorder(new EmptyBorder(10, 10, 10, 10));

  }

  public void setOnlineMode(boolean onlineMode) {
    this.onlineMode = onlineMode;
  }

  public boolean getOnlineMode() {
    return onlineMode;
  }

  /**
   * Returns at once when given the account already set, compared by identity. Otherwise newAccount
   * must be non-null. Recomputes the four account-type flags, passes the account's currency to
   * both amount fields and the rate editor, and relabels, because the payment and deposit labels
   * depend on those flags.
   */
  public void setContainerAccount(Account newAccount) {
    if (newAccount == account)
      return;
    this.account = newAccount;
    isAsset = account.getAccountType() == Account.AccountType.ASSET;
    isExpense = account.getAccountType() == Account.AccountType.EXPENSE;
    isLiability = account.getAccountType() == Account.AccountType.LIABILITY;
    isIncome = account.getAccountType() == Account.AccountType.INCOME;

    accountChoice.setContainerAccount(newAccount);
    this.currencyType = newAccount.getCurrencyType();
    depositField.setCurrencyType(currencyType);
    paymentField.setCurrencyType(currencyType);
    rateEditor.setPrimaryCurrencyType(currencyType);
    setLabels();
  }

  public Account getContainerAccount() {
    return account;
  }

  /**
   * Re-reads the settings. When there is no separate tax date, the main date's label is hidden
   * along with the tax date field and its label. The background comes from the integer setting
   * "gui.txn_edit_bg", with -3342337 as the default.
   */
  void preferencesUpdated() {
    caseSensitiveAutoCompletion =
            prefs.getBoolSetting("gen.case_sensitive_ac", false);
    boolean showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    taxDateField.setVisible(showTaxDate);
    taxDateLabel.setVisible(showTaxDate);
    dateLabel.setVisible(showTaxDate);
    setBackground(new Color(prefs.getIntSetting("gui.txn_edit_bg", -3342337)));
    depositField.updatePreferences(prefs);
    paymentField.updatePreferences(prefs);
    setLabels();

  }

  /**
   * Wraps the localized print tag in braces. focusLost uses it for any braced check number on a
   * matched transaction, so the copied text is this editor's own tag and not the matched one.
   */
  String getToBePrintedTag() {
    return "{" + mdGUI.getStr("chknum_print") + "}";
  }

  /**
   * Rebuilds the check-number list for the current account, which may be null, and sets all
   * localized texts. The payment and deposit labels depend on the account type: asset or expense
   * gives decrease/increase, liability or income gives increase/decrease, and anything else uses
   * pmtLabel and depLabel, which are the charge/payment keys for credit cards.
   */
  void setLabels() {
    // The selection is read before setModel replaces the items and restored afterwards, so a check
    // number already entered survives a relabel.
    Object selectedItem = checkNumField.getSelectedItem();

    checkNumTags = mdGUI.getResources().getCheckNumberList(account);
    DefaultComboBoxModel checkNumModel =
            new DefaultComboBoxModel(checkNumTags.toArray(new String[checkNumTags.size()]));

    if (account != null
            && account.getAccountType() == Account.AccountType.CREDIT_CARD) {
      pmtLabel = "table_column_cc_charge";
      depLabel = "table_column_cc_pmt";
    } else {
      pmtLabel = "txn_debit";
      depLabel = "txn_credit";
    }


    checkNumField.setModel(checkNumModel);
    checkNumField.setSelectedItem(selectedItem);


    splitsButton.setLabel(mdGUI.getStr("split_txn"));
    deleteSplitsButton.setLabel(mdGUI.getStr("del_splits"));

    dateLabel.setText(mdGUI.getStr("txn_date") + ": ");
    taxDateLabel.setText(mdGUI.getStr("txn_tax_date") + ": ");

    chkNumLabel.setText(mdGUI.getStr("txn_checknum") + ": ");
    statusLabel.setText(mdGUI.getStr("txn_status") + ": ");
    payeeLabel.setText(mdGUI.getStr("txn_payee") + ": ");

    if (isAsset || isExpense) {
      paymentLabel.setText(mdGUI.getStr("decrease") + ": ");
      depositLabel.setText(mdGUI.getStr("increase") + ": ");
    } else if (isLiability) {
      paymentLabel.setText(mdGUI.getStr("increase") + ": ");
      depositLabel.setText(mdGUI.getStr("decrease") + ": ");
    } else if (isIncome) {
      paymentLabel.setText(mdGUI.getStr("increase") + ": ");
      depositLabel.setText(mdGUI.getStr("decrease") + ": ");
    } else {
      paymentLabel.setText(mdGUI.getStr(pmtLabel) + ": ");
      depositLabel.setText(mdGUI.getStr(depLabel) + ": ");
    }

    accountLabel.setText(mdGUI.getStr("account") + ": ");
    memoLabel.setText(mdGUI.getStr("txn_memo") + ": ");
    splitsLabel.setText("  " + mdGUI.getStr("txn_numsplits") + ": ");

    // The date format and decimal characters are read again on every call so that changed
    // preferences take effect.
    CustomDateFormat dateFmt = mdGUI.getMain().getPreferences().getShortDateFormatter();
    dateField.setDateFormat(dateFmt);
    taxDateField.setDateFormat(dateFmt);

    // set the decimal and grouping characters
    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    char groupChar = (dec == ',' ? '.' : ',');

    rateEditor.setDecimalCharacter(dec);
    paymentField.setDecimalCharacter(dec, groupChar);
    depositField.setDecimalCharacter(dec, groupChar);

  }

  private void synchronizeDates() {
    taxDateField.setDate(dateField.getDate());
  }

  /**
   * Returns the original transaction, not the working copy.
   */
  public synchronized ParentTxn getCurrentTransaction() {
    return origTxn;
  }

  /**
   * Changes the fields only when a transaction with at most one split is loaded. A negative amount
   * goes into the payment field as its magnitude: -2500 gives payment 2500 and deposit 0, while
   * 800 gives payment 0 and deposit 800.
   */
  public void setValue(long amount) {
    if (currentTxn != null && currentTxn.getSplitCount() <= 1) {
      if (amount < 0) {
        paymentField.setValue(-amount);
        depositField.setValue(0);
      } else {
        paymentField.setValue(0);
        depositField.setValue(amount);
      }
    }
  }

  public void setDate(long dt) {
    dateField.setDate(dt);
  }

  public void setTaxDate(long dt) {
    taxDateField.setDate(dt);
  }

  public void setCheckNumber(String newCheckNum) {
    checkNumField.setSelectedItem(newCheckNum);
  }

  public void setPayee(String newPayee) {
    payeeField.setText(newPayee);
  }

  public void setMemo(String newMemo) {
    memoField.setText(newMemo);
  }

  /**
   * Enables or disables each child widget instead of the panel itself. updateSplitsButton runs
   * after splitsButton is changed because the delete-splits button follows splitsButton's state.
   */
  public void setEnabled(boolean val) {
    dateField.setEnabled(val);
    taxDateField.setEnabled(val);
    accountChoice.setEnabled(val);
    payeeField.setEnabled(val);
    statusSelector.setEnabled(val);
    paymentField.setEnabled(val);
    depositField.setEnabled(val);
    checkNumField.setEnabled(val);
    splitsButton.setEnabled(val);
    updateSplitsButton();
    memoField.setEnabled(val);
    rateEditor.setEnabled(val);
  }

  /**
   * The delete-splits button is enabled only when the splits button is enabled and the copy has
   * more than one split.
   */
  private void updateDelSplitsButton() {
    if (splitsButton.isEnabled())
      deleteSplitsButton.setEnabled(currentTxn != null && currentTxn.getSplitCount() > 1);
    else
      deleteSplitsButton.setEnabled(false);
  }

  /**
   * currentTxn is cleared first, so setEnabled and clearFields see no loaded copy. Passing null
   * unloads the form and disables it. The account is set before the duplicate is filled in so that
   * currencies and labels match it. resetDirty means transactionModified only counts split edits
   * made after loading.
   */
  public synchronized void setCurrentTransaction(ParentTxn txn) {
    currentTxn = null;
    origTxn = txn;
    matchedAddressBookEntry = null;

    setEnabled(txn != null);

    if (txn == null) {
      clearFields();
      return;
    }

    setContainerAccount(txn.getAccount());
    isNewTxn = txn.getOldTxnID() < 0;

    currentTxn = txn.duplicate();

    if (currentTxn.getSplitCount() < 0) {
      currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, 1.0, accountChoice.getSelectedAccount(), "", -1, (byte) 40));
    }

    currentTxn.resetDirty();
    populateFields();
  }

  /**
   * Drops both transaction references and always returns true.
   */
  public synchronized boolean goingAway() {
    if (currentTxn != null && origTxn != null) {
      currentTxn = null;
      origTxn = null;
      return true;
    }
    return true;
  }

  /**
   * Forwards the close notice to the address selector and the account choice.
   */
  public synchronized void goneAway() {
    addressSelector.goneAway();
    accountChoice.goneAway();
  }

  /**
   * Returns false when nothing is loaded. A new transaction whose payee, check number and memo are
   * blank and whose amount is zero counts as unmodified even if its date or account changed.
   * Otherwise it checks date, visible tax date, split count, new or dirty splits, single-split
   * account, payee, amount, status, check number and memo in that order, and returns true at the
   * first difference. Text is trimmed, so "Rent " equals "Rent".
   */
  public synchronized boolean transactionModified() {
    if (currentTxn != null && origTxn != null) {

      if ((origTxn.getOldTxnID() < 0)
              && (payeeField.getText().trim().length() <= 0)
              && (String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0)
              && (getTransactionAmount() == 0)
              && (memoField.getText().trim().length() <= 0))
        return false;


      if (dateField.getDateInt() != origTxn.getDateInt())
        return true;

      // The tax date is compared only while it is visible. When hidden, the user cannot edit it,
      // and saveTransaction syncs it from the main date.
      if (taxDateField.isVisible())
        if (taxDateField.getDateInt() != origTxn.getTaxDateInt())
          return true;

        // make sure splits (and the balancing split) haven't changed in length / content
      if (currentTxn.getSplitCount() != origTxn.getSplitCount()) {
        if (Main.DEBUG)
          System.err.println(" different split counts: " + currentTxn.getSplitCount()
                  + "!=" + origTxn.getSplitCount());
        return true;
      }
      for (int i = 0; i < currentTxn.getSplitCount(); i++) {
        // A split counts as new when its old ID is negative. Dirty flags were reset at load, so
        // only later edits set them.
        if (currentTxn.getSplit(i).getOldTxnID() < 0 || currentTxn.getSplit(i).isDirty()) {
          if (Main.DEBUG)
            System.err.println("got new or dirty split: " + currentTxn.getSplit(i));
          return true;
        }
      }

      if (currentTxn.getSplitCount() == 1) {
        // make sure the account in the editor = the balancing account in the split
        Account tmpAcct = accountChoice.getSelectedAccount();
        // With one split, having no account selected counts as a change.
        if (tmpAcct == null || !tmpAcct.equals(origTxn.getSplit(0).getAccount())) {
          if (Main.DEBUG)
            System.err.println("different account was selected: " + accountChoice.getSelectedAccount());
          return true;
        }
      }

      if (!payeeField.getText().trim().equals(origTxn.getDescription().trim())) {
        if (Main.DEBUG)
          System.err.println("different description: " + payeeField.getText());
        return true;
      }

      // The original's value is compared with deposit minus payment. For example, an original of
      // -1500 against payment 1500 and deposit 0 is unchanged.
      long oldAmount = origTxn.getValue();
      long newAmount = getTransactionAmount();
      if (newAmount != oldAmount) {
        if (Main.DEBUG)
          System.err.println("different amounts: " + oldAmount + " != " + newAmount);
        return true;
      }

      if (!(statusSelector.getStatus() == origTxn.getClearedStatus())) {
        if (Main.DEBUG)
          System.err.println("different status");
        return true;
      }

      if (!String.valueOf(checkNumField.getSelectedItem()).trim().equals(
              origTxn.getCheckNumber().trim())) {
        if (Main.DEBUG)
          System.err.println("different check#");
        return true;
      }

      if (!memoField.getText().trim().equals(origTxn.getMemo().trim())) {
        if (Main.DEBUG)
          System.err.println("different memo: ");
        return true;
      }

      return false;
    }
    return false;
  }

  /**
   * Deposit minus payment. Payment 1500 with deposit 0 gives -1500, and deposit 200 with payment
   * 50 gives 150.
   */
  public long getTransactionAmount() {
    long newAmount = 0;
    newAmount -= paymentField.getValue();
    newAmount += depositField.getValue();

    return newAmount;
  }

  /**
   * The inverse of getTransactionAmount, applied to the copy's value, or to 0 when no copy is
   * loaded.
   */
  private void setAmount() {
    long amount = currentTxn == null ? 0 : currentTxn.getValue();

    if (amount < 0) {
      paymentField.setValue(-amount);
      depositField.setValue(0);
    } else {
      paymentField.setValue(0);
      depositField.setValue(amount);
    }
  }

  public void selectAccount(Account account) {
    accountChoice.setSelectedAccount(account);
  }

  private void clearFields() {

    rateEditor.setValue(1.0);

    payeeField.setText("");
    checkNumField.setSelectedItem("");

    memoField.setText("");
    setValue(0);
    statusSelector.setStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
    statusSelector.repaint();
    updateSplitsButton();

  }

  /**
   * With more than one split, the count is added to the label, for example "(3)" for three splits.
   * The delete-splits state is then refreshed to match.
   */
  private void updateSplitsButton() {
    int numSplits = 0;
    if (currentTxn != null) numSplits = currentTxn.getSplitCount();
    if (numSplits > 1)
      splitsButton.setLabel(mdGUI.getStr("split_txn") + " (" + numSplits + ")");
    else
      splitsButton.setLabel(mdGUI.getStr("split_txn"));
    updateDelSplitsButton();

  }

  /**
   * Fills the widgets from currentTxn and returns at once without one. The account selection
   * depends on split count: with more than one split it is cleared and disabled, with one it is
   * the split's account or a default, and with none it is a default item.
   */
  private void populateFields() {
    if (currentTxn == null) return;

    if (accountChoice.getItemCount() <= 0) {
      // there should always be at least one account, so this is only a fallback
      Legacy.makeExpenseAccount(book, "", -1, currencyTable.getBaseType(),
              null, null, account.getRootAccount()).syncItem();
    }


    // find the other account involved in this transaction
    CurrencyType thisCurrency = currencyType;
    Account otherAccount = null;
    boolean multipleSplits = false;

    if (currentTxn.getSplitCount() > 1) {
      accountChoice.setSelectedAccount(null);
      accountChoice.setEnabled(false);
      multipleSplits = true;
    } else if (currentTxn.getSplitCount() == 1) {
      accountChoice.setEnabled(true);
      otherAccount = currentTxn.getSplit(0).getAccount();
      if (otherAccount == null) {
        accountChoice.selectDefaultAccount();
      } else {
        accountChoice.setSelectedAccount(otherAccount);
      }
      // Read back so that otherAccount matches what the combo box shows, including a default
      // chosen because the split had no account.
      otherAccount = accountChoice.getSelectedAccount();

    } else {
      accountChoice.setEnabled(true);
      otherAccount = accountChoice.selectDefaultItem();
    }

    accountChoice.repaint();

    if (!multipleSplits) {
      if (otherAccount != null) {
        CurrencyType otherCurrency = otherAccount.getCurrencyType();
        rateEditor.setOtherCurrencyType(otherCurrency);
        // For a stored split, the editor shows the reciprocal of the user rate derived from the
        // split's raw rate. A user rate of 0.8 shows as 1.25, matching the 1.0 / value used on
        // save.
        if (currentTxn.getSplitCount() >= 1) {
          rateEditor.setValue(1.0 / CurrencyTable.getUserRate(currencyType, otherCurrency,
                  currentTxn.getSplit(0).getRate()));
        } else {
          updateRateEditor(true);
        }
      } else {
        updateRateEditor(true);
      }

      paymentField.setEnabled(true);
      depositField.setEnabled(true);
      accountChoice.setEnabled(true);


    } else {
      paymentField.setEnabled(false);
      depositField.setEnabled(false);
      accountChoice.setEnabled(false);
      rateEditor.setOtherCurrencyType(null);
      rateEditor.setEnabled(false);
    }

    dateField.setDateInt(currentTxn.getDateInt());
    taxDateField.setDateInt(currentTxn.getTaxDateInt());
    payeeField.setText(currentTxn.getDescription());
    checkNumField.setSelectedItem(currentTxn.getCheckNumber());

    memoField.setText(currentTxn.getMemo());
    setAmount();

    statusSelector.setStatus(currentTxn.getClearedStatus());
    updateSplitsButton();

    // For an existing transaction this keeps the rate set above and only updates the other
    // currency and enablement. For a new one in a foreign currency, it resets the rate to the one
    // for the transaction date.
    updateRateEditor(isNewTxn);

    addressSelector.setAddress(currentTxn.getAddress());
  }

  public boolean saveTransaction() {
    return saveTransaction(false);
  }

  /**
   * Returns false only when the user declines to change a cleared transaction or the
   * new-transaction count is reached. With nothing loaded it beeps and returns true. Header fields
   * are written first, then the single split is rebuilt if needed, then the copy's splits are
   * merged into the original, and finally the transaction set is notified.
   */
  public synchronized boolean saveTransaction(boolean applyVAT) {
    if (origTxn == null) {
      mdGUI.beep();
      return true;
    }

    checkNumField.hidePopup();

    boolean valueChanged = origTxn.getValue() != currentTxn.getValue();

    // put the text field's check number back into the combobox
    checkNumField.setSelectedItem(checkNumField.getEditor().getItem());

    // Asks for confirmation when the original is CLEARED and either the amount differs or the
    // status is being changed away from cleared. Declining leaves the original untouched.
    if (((origTxn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED
            && getTransactionAmount() != origTxn.getValue())
            || (origTxn.getClearedStatus() != statusSelector.getStatus()
            && origTxn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED))
            && !mdGUI.askQuestion(mdGUI.getStr("question"),
            mdGUI.getStr("ask_save_cleared_txn"))) {
      return false;
    }

    // Applies only to new transactions when the main object reports a limit. Outside online mode,
    // the stored "newtxncount" is read and the save is refused at 100 or more. The count is then
    // written back one higher and saved at once.
    boolean newTxn = origTxn.getOldTxnID() < 0;
    boolean hasLimit = newTxn && mdGUI.getMain().isLimited();
    int numTxns = 0;
    if (hasLimit && !onlineMode) {
      numTxns = book.getLocalStorage().getInt("newtxncount", 0);
      if (numTxns >= 100) {
        mdGUI.showErrorMessage(mdGUI.getStr("txn_limit_msg2"));
        mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
        return false;
      }
    }
    if (hasLimit) {
      book.getLocalStorage().put("newtxncount", ++numTxns);
      book.getLocalStorage().save();
    }

    // Header values are copied into the original before splits, and the cleared-status check above
    // must come first because this overwrites the status.
    origTxn.setAddress(addressSelector.getAddress());

    origTxn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));
    origTxn.setMemo(memoField.getText());

    origTxn.setDateInt(dateField.getDateInt());
    // A hidden tax date follows the main date.
    if (!taxDateField.isVisible()) synchronizeDates();

    origTxn.setTaxDateInt(taxDateField.getDateInt());
    origTxn.setDescription(payeeField.getText());
    origTxn.setClearedStatus(statusSelector.getStatus());

    //===================================================================================================
    //                    M A K I N G     C H A N G E S
    //===================================================================================================
    //
    if (currentTxn.getSplitCount() <= 1) {
      if (currentTxn.getSplitCount() < 1) {
        // if there are no splits at this point there is probably no category;
        // add one here with a placeholder description.
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, 0, 1.0, accountChoice.getSelectedAccount(),
                "--------", -1, (byte) 40));
      }
      long amount = getTransactionAmount();
      SplitTxn otherTxn = currentTxn.getSplit(0);
      otherTxn.setAccount(accountChoice.getSelectedAccount());
      otherTxn.setDescription(payeeField.getText());
      CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
      double rate = CurrencyTable.getRawRate(otherCurrency, currencyType, 1.0 / rateEditor.getValue());
      otherTxn.setParentAmount(rate, amount);
    }


    boolean splitAcctChanged = origTxn.getSplitCount() != currentTxn.getSplitCount();
    if (origTxn.getOldTxnID() != -1) {
      for (int i = 0; i < origTxn.getSplitCount(); i++) {
        if (i < currentTxn.getSplitCount() &&
                !origTxn.getSplit(i).getAccount().equals(currentTxn.getSplit(i).getAccount())) {
          splitAcctChanged = true;
          break;
        }
      }
    }


    // copy the edited splits back into the original transaction
    for (int i = 0; i < origTxn.getSplitCount(); i++) {
      SplitTxn split = origTxn.getSplit(i);
      int indexOfSplit = currentTxn.indexOfSplit(split);
      if (indexOfSplit < 0) {
        origTxn.removeSplit(split);
        --i;
      } else {
        SplitTxn editedSplit = currentTxn.getSplit(indexOfSplit);
        split.takeAmounts(editedSplit);
        split.setDescription(editedSplit.getDescription());
        split.setAccount(editedSplit.getAccount());
        split.setStatus(editedSplit.getStatus());
      }
    }

    // Splits with a negative old ID were created during editing and are appended to the original.
    for (int i = 0; i < currentTxn.getSplitCount(); i++) {
      SplitTxn split = currentTxn.getSplit(i);
      if (split.getOldTxnID() < 0) {
        // this is a new split
        origTxn.addSplit(split);
      }
    }

    // VAT runs only after the splits are final, so it sees the merged set.
    if (applyVAT) {
      TxnUtil.applyVAT(origTxn);
    }

    isNewTxn = false;

    // The sound plays unless "beep_on_transaction_change" is set to something other than "y".
    if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
      mdGUI.getSounds().playSound("cash_register.wav");
    }

    lastDate = origTxn.getDateInt();

    // The transaction set is told about the original object, not the copy.
    account.getBook().getTransactionSet().txnModified(origTxn);

    return true;
  }

  /**
   * Prevents a second split editor from opening while one is in progress.
   */
  private boolean editingSplits = false;

  /**
   * For a single split, the account, payee and amount are first pushed into that split so that the
   * split editor starts from what the form shows. The finally block refreshes the form from the
   * copy's splits. If editing started from one split, the rate is left as it is.
   */
  private void editSplits() {
    if (currentTxn == null) {
      return;
    }
    if (editingSplits)
      return;
    boolean startingFromOneTxn = (currentTxn.getSplitCount() == 1);
    try {
      editingSplits = true;
      if (startingFromOneTxn) {
        SplitTxn otherTxn = currentTxn.getSplit(0);
        otherTxn.setAccount(accountChoice.getSelectedAccount());
        otherTxn.setDescription(payeeField.getText());
        CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
        double rate = CurrencyTable.getRawRate(otherCurrency, currencyType, 1.0 / rateEditor.getValue());
        otherTxn.setParentAmount(rate, getTransactionAmount());
      }
      SplitEditor splitEditor = new SplitEditor(
              this,
              currentTxn, account.getRootAccount(),
              mdGUI, account, true, currentTxn.getOldTxnID() < 0,
              getTransactionAmount(), payeeField.getText());
      splitEditor.setVisible(true);


    } finally {
      editingSplits = false;
      splitsWereModified();
      updateRateEditor(!startingFromOneTxn);
    }
  }

  /**
   * Syncs the form after split changes: amounts come from the copy's value, widgets are enabled
   * only for one split, and the account comes from the first other transaction or a default.
   */
  private void splitsWereModified() {
    setAmount();

    boolean multipleSplits = (currentTxn.getSplitCount() > 1);
    accountChoice.setEnabled(!multipleSplits);
    paymentField.setEnabled(!multipleSplits);
    depositField.setEnabled(!multipleSplits);
    rateEditor.setEnabled(!multipleSplits);

    if (multipleSplits) {
      accountChoice.setSelectedAccount(null);
    } else {
      Account otherAcct = null;
      if (currentTxn.getOtherTxnCount() > 0) {
        otherAcct = currentTxn.getOtherTxn(0).getAccount();
      }
      if (otherAcct != null) {
        accountChoice.setSelectedAccount(otherAcct);
      } else {
        accountChoice.selectDefaultAccount();
      }
    }

    updateSplitsButton();
  }

  /**
   * For a selected account in another currency, compared by reference, the rate editor is enabled
   * and, when requested, set to the user rate for the transaction date. For the same currency or
   * no account, it is set to 1.0 and disabled. The container account must already be set.
   */
  private void updateRateEditor(boolean autoSetRate) {
    Account acct = accountChoice.getSelectedAccount();
    if (acct != null && acct.getCurrencyType() != account.getCurrencyType()) {
      CurrencyType otherCurr = acct.getCurrencyType();
      rateEditor.setOtherCurrencyType(otherCurr);
      if (autoSetRate) {
        // set to the rate on the date of the transaction
        rateEditor.setValue(CurrencyUtil.getUserRate(otherCurr, currencyType, dateField.getDateInt()));
      }
      rateEditor.setEnabled(true);
    } else {
      rateEditor.setValue(1.0);
      if (acct == null)
        rateEditor.setOtherCurrencyType(null);
      else
        rateEditor.setOtherCurrencyType(acct.getCurrencyType());
      rateEditor.setEnabled(false);
    }
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == splitsButton) {
      // invokeLater lets the current event finish before the split editor opens.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          editSplits();
        }
      });
    } else if (src == deleteSplitsButton) {
      if (currentTxn == null || currentTxn.getSplitCount() <= 1)
        return;
      // The total is recorded before the splits are removed and reapplied to the amount fields
      // afterwards. Splits of 40 and 60 therefore leave 100 in the form, which saving puts on the
      // remaining split.
      long oldTotalAmount = getTransactionAmount();
      // remove all splits but the first
      while (currentTxn.getOtherTxnCount() > 1) {
        currentTxn.removeSplit(1);
      }
      Account otherAcct = null;
      if (currentTxn.getOtherTxnCount() > 0) {
        otherAcct = currentTxn.getOtherTxn(0).getAccount();
      }
      if (otherAcct != null) {
        accountChoice.setSelectedAccount(otherAcct);
      } else {
        accountChoice.selectDefaultAccount();
      }
      splitsWereModified();
      setValue(oldTotalAmount);
      updateRateEditor(true);
    } else if (src == addressSelector) {
      // Choosing an address copies its name into the payee field.
      AddressBookEntry e = addressSelector.getAddress();
      if (e != null)
        payeeField.setText(e.getName());
    }
  }


  /**
   * For the payee, an empty prefix or no account returns null. Otherwise it returns one
   * transaction match, or failing that the first address book entry whose name starts with the
   * prefix; this address test is case-sensitive whatever the setting. For check numbers, the first
   * tag that starts with the prefix, ignoring case, wins: "vo" matches "VOID".
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    if (field == payeeField) {
      matchedTransaction = null;
      matchedAddressBookEntry = null;
      if (prefix.length() < 1) return null;
      if (account == null) return null;
      ParentTxn[] matches = account.getBook().getTransactionSet().matchPayee(account, prefix, caseSensitiveAutoCompletion, 1);
      matchedTransaction = ((matches != null && matches.length > 0) ? matches[0] : null);

      if (matchedTransaction == null) {
        for (AddressBookEntry address : addressBook.getAllEntries()) {
          if (address.getName().startsWith(prefix)) {
            matchedAddressBookEntry = address;
            return new Object[]{matchedAddressBookEntry};
          }
        }

      }
      if (matchedTransaction == null) return null;

      return new Object[]{matchedTransaction};
    } else if (field == checkNumTextField) {

      prefix = prefix.toUpperCase();

      for (String checknum : checkNumTags) {
        if (checknum.toUpperCase().startsWith(prefix)) {
          matchedCheckNum = checknum;
          return new Object[]{matchedCheckNum};
        }
      }

    }

    return null;
  }

  /**
   * Payee text comes from a transaction's description or an address entry's name, and an unknown
   * type gives "". The check-number field uses String.valueOf.
   */
  public String getTextForObject(JTextComponent field, Object obj) {
    if (field == payeeField) {
      String result = "";
      if (obj instanceof AbstractTxn) {

        result = ((AbstractTxn) obj).getDescription();

      } else if (obj instanceof AddressBookEntry) {
        result = ((AddressBookEntry) obj).getName();
      }

      return result;
    } else {
      return String.valueOf(obj);
    }
  }

  public void keyPressed(KeyEvent evt) {
  }

  /**
   * After a key in either amount field, the rate editor is refreshed so that anything it derives
   * from the amount stays current. A Shift release is ignored.
   */
  public void keyReleased(KeyEvent evt) {
    if (evt.getKeyCode() == KeyEvent.VK_SHIFT)
      return;
    Object src = evt.getSource();
    if (src == paymentField || src == depositField) {
      rateEditor.refresh();
    }
  }

  /**
   * Guards against re-entry when setValue on one amount field sets off key handling for the other.
   */
  private boolean amountFieldChanging = false;

  /**
   * Typing a digit or '.' into one amount field zeroes the other, so only one side holds a value.
   * Typing '5' into payment while deposit shows 300 clears the deposit.
   */
  public void keyTyped(KeyEvent evt) {
    Object src = evt.getSource();
    char key = evt.getKeyChar();
    if (!amountFieldChanging) {
      amountFieldChanging = true;
      try {
        if (src == paymentField) {
          if ((key >= '0' && key <= '9') || (key == '.')) depositField.setValue(0);
        } else if (src == depositField) {
          if ((key >= '0' && key <= '9') || (key == '.')) paymentField.setValue(0);
        }
      } finally {
        amountFieldChanging = false;
      }
    }

  }

  /**
   * Selecting all text on focus makes typing replace the old value. The check-number popup is
   * closed so that it does not linger over other fields.
   */
  public void focusGained(FocusEvent evt) {
    if (evt.getSource() instanceof JTextComponent) {
      checkNumField.hidePopup();
      ((JTextComponent) evt.getSource()).selectAll();
    }
  }

  public void focusLost(FocusEvent evt) {

    if (evt.getSource() == payeeField) {
      // An address book match is applied whether or not the completion succeeded.
      if (matchedAddressBookEntry != null) {
        addressSelector.setAddress(matchedAddressBookEntry);
        payeeField.setText(matchedAddressBookEntry.getName());

      }

      // Copies data from the matched transaction, changing only what the current entry leaves
      // open.
      if (payeeCompleter.completionWasSuccessful() && matchedTransaction != null) {
        payeeField.setText(matchedTransaction.getDescription());

        addressSelector.setAddress(matchedTransaction.getAddress());

        //========================================================================================
        //                   COPY TXN INTO PANEL
        //========================================================================================
        //

        long txnValue = depositField.getValue() - paymentField.getValue();

        boolean zeroCurrency = false;
        // This local variable shadows the field. It is also true when no original is loaded.
        boolean isNewTxn;

        if ((origTxn == null) || (origTxn.getOldTxnID() < 0)) {
          isNewTxn = true;
        } else {
          isNewTxn = false;
        }

        // zeroCurrency is true when both amounts are zero and there is at most one split. If the
        // check throws, it stays false.
        try {
          zeroCurrency = (((paymentField.getValue()) == 0)
                  && ((depositField.getValue()) == 0)
                  && (currentTxn.getSplitCount() <= 1));
        } catch (Exception e) {
        }

        boolean replaceCheckNum =
                (String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0);
        final boolean replaceMemo =
                (memoField.getText().trim().length() <= 0);
        // Splits are replaced when the amounts are empty, or for a new online transaction with at
        // most one split whose amount equals the match's. For example, entering -1500 for a payee
        // last paid -1500 copies that transaction's splits.
        boolean replaceSplits =
                (zeroCurrency
                        || (currentTxn.getSplitCount() <= 1
                        && txnValue == matchedTransaction.getValue()
                        && onlineMode
                        && isNewTxn));
        // The category is also replaced for a new transaction with at most one split, even when
        // the splits are not replaced.
        boolean replaceCategory =
                replaceSplits
                        || (isNewTxn && (currentTxn.getSplitCount() <= 1));

        int splitCount = matchedTransaction.getSplitCount();
        // A matched transaction with several splits changes the widgets only when its splits are
        // being copied.
        if (splitCount > 1) {
          if (replaceSplits) {
            accountChoice.setSelectedAccount(null);
            accountChoice.setEnabled(false);
            rateEditor.setEnabled(false);
            paymentField.setEnabled(false);
            depositField.setEnabled(false);
            updateRateEditor(false);
          }
        } else {
          if (replaceCategory) {
            Account acct = matchedTransaction.getOtherTxn(0).getAccount();
            accountChoice.setSelectedAccount(acct);

            updateRateEditor(true);
          }
        }


        // Integer check numbers are not copied. A braced tag becomes this editor's own print tag,
        // and any other text is copied as it stands.
        if (replaceCheckNum
                && (String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0)) {
          String mChkNum = matchedTransaction.getCheckNumber();
          // a numeric check number is not copied from the matched transaction
          if (!StringUtils.isInteger(mChkNum)) {
            if (mChkNum.startsWith("{") && mChkNum.endsWith("}")) {
              checkNumField.setSelectedItem(getToBePrintedTag());
            } else {
              checkNumField.setSelectedItem(mChkNum);
            }
          }
        }

        if (replaceMemo) memoField.setText(matchedTransaction.getMemo());

        // Copied splits get an old ID of -1, so saveTransaction adds them to the original as new.
        // Their amounts and VAT data come from the match, and the amount fields are disabled when
        // more than one split results.
        if (replaceSplits) {
          // remove existing splits
          while (currentTxn.getSplitCount() > 0)
            currentTxn.removeSplit(0);
          for (int i = 0; i < matchedTransaction.getSplitCount(); i++) {
            SplitTxn split = matchedTransaction.getSplit(i);
            SplitTxn newSplit = SplitTxn.makeSplitTxn(
                    currentTxn, 0, 0, 1.0, split.getAccount(), split.getDescription(),
                    -1, (byte) 40);
            newSplit.takeAmounts(split);
            TxnUtil.copyVATInfo(split, newSplit);
            currentTxn.addSplit(newSplit);
          }
          setAmount();
          updateSplitsButton();
          if (currentTxn.getSplitCount() > 1) {
            paymentField.setEnabled(false);
            depositField.setEnabled(false);
          } else {
            paymentField.setEnabled(true);
            depositField.setEnabled(true);
          }
        }
      }
    } else if (evt.getSource() == dateField) {
      // For a new transaction, leaving the date field makes the tax date follow the main date.
      if (currentTxn != null && currentTxn.getOldTxnID() < 0)	// if it's a new txn
        taxDateField.setDate(dateField.getDate());
      else
        dateField.getDate();
    } else if (evt.getSource() == taxDateField) {
      taxDateField.getDate();
    } else if (evt.getSource() == checkNumTextField) {
      // When the typed text equals the matched tag ignoring case, the tag is selected in its own
      // case, so "void" becomes "VOID".
      if (matchedCheckNum != null
              && matchedCheckNum.toUpperCase().equals(checkNumTextField.getText().toUpperCase()))
        checkNumField.setSelectedItem(matchedCheckNum);
      checkNumField.hidePopup();
    }
  }

  /**
   * Focus goes to the date field, the start of the tab chain.
   */
  public void requestFocus() {
    super.requestFocus();
    dateField.requestFocus();
  }

}
