/*
 * Builds a transaction search control from a label, a combo box that picks the field to match, and
 * a card panel that swaps between text, date and amount inputs. Every combo selection change and
 * every edit to a value field's document builds a fresh TxnSearch through getTxnSearch and hands
 * it to the listener. preferencesUpdated refills the combo and creates, reconfigures or removes
 * the amount input; setCurrencyType drops any amount input first, so that call builds a new one
 * for the new currency. Combo positions must match both cardIDs and the switch in getTxnSearch.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A text field for searching */
public class SearchField
extends JPanel
implements ActionListener, DocumentListener {

  private JLabel searchLabel = null;
  private JComboBox fieldChoice = null;
  private JTextField valueField = null;
  private JDateField dateField = null;
  private JCurrencyField amountField = null;
  private JPanel valuePanel;
  private CardLayout valueCards;

  /**
   * Indexed by combo position: 0 to 4 (all fields, payee, memo, check number, account) share the
   * text card, 5 shows the date card and 6 the amount card, which is only listed when an amount
   * field exists.
   */
  private final String[] cardIDs = { "text", "text", "text", "text", "text", "date", "amount" };

  private SearchListener searchListener = null;

  private CurrencyType currency = null;

  private PelnoviaGUI mdGUI;

  private TxnSearch search = null;

  /**
   * Constructs a search field that reports changes of the search to the given listener
   */
  public SearchField(PelnoviaGUI mdgui, SearchListener searchListener) {
    super(new GridBagLayout());
    this.mdGUI = mdgui;
    this.searchListener = searchListener;
    fieldChoice = new JComboBox();
    // A heavyweight popup window can draw above heavyweight components, which a lightweight one
    // cannot.
    fieldChoice.setLightWeightPopupEnabled(false);

    valueCards = new CardLayout();
    valuePanel = new JPanel(valueCards);
    valuePanel.setMinimumSize(new Dimension(100, 10));

    valueField = new JTextField("", 15);

    dateField = new JDateField(mdgui.getPreferences().getShortDateFormatter());

    searchLabel = new JLabel(" ", SwingConstants.RIGHT);

    valuePanel.add(valueField, "text");
    valuePanel.add(dateField, "date");

    add(searchLabel, AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true));
    add(fieldChoice, AwtUtil.getConstraints(1, 0, 0f, 0f, 1, 1, true, true));
    // Grid column 3 with horizontal weight 1 makes the value panel absorb all extra width, while
    // the label and combo keep their preferred sizes.
    add(valuePanel, AwtUtil.getConstraints(3, 0, 1f, 0f, 1, 1, true, true));

    // listen for any kind of change to any of the controls
    fieldChoice.addActionListener(this);
    valueField.getDocument().addDocumentListener(this);
    // The amount field gets its document listener when it is created in preferencesUpdated.
    dateField.getDocument().addDocumentListener(this);

    // Called last, after every control exists, so the combo gets its localized items and the
    // listener receives an initial search.
    preferencesUpdated();
  }

  public synchronized void preferencesUpdated() {
    searchLabel.setText(mdGUI.getStr("srch") + " ");
    // Clearing the combo can fire action events into searchBySelected; while the combo is empty
    // the selected index is -1, so nothing happens.
    if (fieldChoice.getItemCount() > 0) {
      fieldChoice.removeAllItems();
    }

    fieldChoice.addItem(mdGUI.getStr("all_fields"));
    fieldChoice.addItem(mdGUI.getStr("txn_payee"));
    fieldChoice.addItem(mdGUI.getStr("txn_memo"));
    fieldChoice.addItem(mdGUI.getStr("txn_checknum"));
    fieldChoice.addItem(mdGUI.getStr("txn_account"));
    fieldChoice.addItem(mdGUI.getStr("txn_date"));

    // Without a currency there is no amount item, so index 6 can never be selected.
    if (currency == null) {
      if (amountField != null) {
        amountField.getDocument().removeDocumentListener(this);
        valuePanel.remove(amountField);
        amountField = null;
      }
    } else {
      if (amountField == null) {
        CurrencyTable ctable = currency.getTable();
        // With no currency table, neither the amount field nor its combo item is added.
        if (ctable != null) {
          UserPreferences prefs = mdGUI.getPreferences();
          char dec = prefs.getDecimalChar();
          // The grouping separator is whichever of '.' and ',' is not the decimal character, e.g.
          // decimal ',' gives grouping '.'.
          amountField = new JCurrencyField(12, currency, ctable, dec,
                                           dec=='.'?',':'.');
          amountField.setAllowQuickDecimal(false);
          fieldChoice.addItem(mdGUI.getStr("txn_amount"));
          amountField.getDocument().addDocumentListener(this);
          valuePanel.add(amountField, "amount");
        }
      } else {
        // The existing field is reused; only its separators change, and its item is re-added
        // because the combo was just cleared.
        char dec = mdGUI.getPreferences().getDecimalChar();
        amountField.setDecimalCharacter(dec, dec=='.'?',':'.');
        fieldChoice.addItem(mdGUI.getStr("txn_amount"));
      }

      if (amountField != null) {
        amountField.updatePreferences(mdGUI.getPreferences());
      }
    }

    // Re-applies the current selection after the refill, showing its card and reporting the search
    // again.
    searchBySelected();
  }

  /** Sets the search criteria according to the currently selected field */
  private void searchBySelected() {
    int idx = fieldChoice.getSelectedIndex();
    if (idx >= 0) {
      String cardID = cardIDs[idx];
      valueCards.show(valuePanel, cardID);
      // Switching to a text field clears it so old text is not applied to the new field; setText
      // fires document events, and the search is then reported once more below.
      if (cardID.equals("text")) {
        valueField.setText("");
        valueField.requestFocus();
      } else if (cardID.equals("date")) {
        dateField.requestFocus();
      } else if (cardID.equals("amount")) {
        if (amountField != null) {
          amountField.requestFocus();
        }
      }

      if (searchListener != null) {
        searchListener.searchUpdated(getTxnSearch());
      }
    }
  }

  /**
   * Sends focus to whichever value input the selected field shows, not to the panel.
   */
  @Override
  public void requestFocus() {
    int idx = fieldChoice.getSelectedIndex();
    if (idx >= 0) {
      String cardID = cardIDs[idx];
      if (cardID.equals("text")) {
        valueField.requestFocus();
      } else if (cardID.equals("date")) {
        dateField.requestFocus();
      } else if (cardID.equals("amount")) {
        if (amountField != null) {
          amountField.requestFocus();
        }
      }
    }
  }

  /*******************************************************************************************
   * ActionListener
   *******************************************************************************************/

  public void actionPerformed(ActionEvent evt) {
    searchBySelected();
  }

  /*******************************************************************************************
   * DocumentListener
   *******************************************************************************************/

  public void changedUpdate(DocumentEvent evt) {
    // Document listeners on every value field make each insert, removal or attribute change, so
    // each keystroke, report a new search.
    if (searchListener != null) {
      searchListener.searchUpdated(getTxnSearch());
    }
  }

  public void insertUpdate(DocumentEvent evt) {
    if (searchListener != null) {
      searchListener.searchUpdated(getTxnSearch());
    }
  }

  public void removeUpdate(DocumentEvent evt) {
    if (searchListener != null) {
      searchListener.searchUpdated(getTxnSearch());
    }
  }

  /**
   * Sets the transaction currency in use for searches by amount;
   * specify null to turn off searching by amount.
   */
  public void setCurrencyType(CurrencyType currency) {
    // The old field is removed so that preferencesUpdated takes its creation branch and builds the
    // field from the new currency's table.
    if (amountField != null) {
      amountField.getDocument().removeDocumentListener(this);
      valuePanel.remove(amountField);
      amountField = null;
    }
    this.currency = currency;
    preferencesUpdated();
  }

  /** Resets the search for the currently selected field */
  public void reset() {
    searchBySelected();
  }

  /** Returns the current search */
  public TxnSearch getTxnSearch() {
    GenericTxnSearch.Field whichField;
    // An index of -1 (empty combo) or 0 falls to the default and searches all text.
    switch(fieldChoice.getSelectedIndex()) {
      case 1:
        whichField = GenericTxnSearch.Field.PAYEE;
        break;
      case 2:
        whichField = GenericTxnSearch.Field.MEMO;
        break;
      case 3:
        whichField = GenericTxnSearch.Field.CHECKNUM;
        break;
      case 4:
        whichField = GenericTxnSearch.Field.ACCOUNT;
        break;
      case 5:
        return new TxnDateSearch(dateField.parseDateInt());
      case 6:
        // Index 6 is only listed when amountField exists; the parsed long value is converted to a
        // double by the currency.
        long amount = amountField.parseValue();
        return new TxnAmountSearch(currency.getDoubleValue(amount));
      default:
        whichField = GenericTxnSearch.Field.ANY_TEXT;
    }
    // Text searches also carry the short date formatter from preferences.
    return new GenericTxnSearch(whichField, valueField.getText(),
                                mdGUI.getPreferences().getShortDateFormatter());
  }

}
