/*
 * Search bar panel made of a label, a combo that picks which transaction field to search, and a
 * card-switched value editor for text, a date or a currency amount. Choosing an entry shows the
 * matching card. Every combo change, and every edit in any editor, rebuilds a TxnSearch through
 * getTxnSearch and passes it to the SearchListener. The combo items, the cardIDs array and the
 * index switch in getTxnSearch must stay in the same order. The amount editor and its combo item
 * exist only while a currency with a non-null currency table is set, so setCurrencyType and
 * preferencesUpdated create, reuse or remove them.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SearchField extends JPanel
		implements ActionListener, DocumentListener {
	private JLabel             searchLabel = null;
	private JComboBox          fieldChoice = null;
	private JTextField         valueField  = null;
	private JDateField         dateField   = null;
	private JCurrencyField     amountField = null;

	private JPanel      valuePanel = null;
	private CardLayout  valueCards = null;
	/**
	 * Card names indexed by combo position: indexes 0 to 4 (all fields, payee, memo, check number,
	 * account) share the text card, 5 is the date card and 6 the amount card. Index 6 can only be
	 * selected while the amount item is in the combo.
	 */
	private final String[] cardIDs     = { "text", "text", "text", "text", "text", "date", "amount" };

	private SearchListener     searchListener = null;
	private CurrencyType       currency       = null;
	private PelnoviaGUI      mdGUI          = null;
	private TxnSearch          search         = null;
	
	public SearchField(PelnoviaGUI mdGUI, SearchListener searchListener) {
		super(new GridBagLayout());

		this.mdGUI = mdGUI;
		this.searchListener = searchListener;
		fieldChoice = new JComboBox();
		fieldChoice.setLightWeightPopupEnabled(false);

		valueCards = new CardLayout();
		valuePanel = new JPanel(valueCards);
		// Keeps the value area at least 100 pixels wide when the GridBag layout shrinks the row.
		valuePanel.setMinimumSize(new Dimension(100, 10));
		valueField = new JTextField("", 15);
		dateField = new JDateField(mdGUI.getPreferences().getShortDateFormatter());

		searchLabel = new JLabel(" ", JLabel.RIGHT);

		valuePanel.add(valueField, "text");
		valuePanel.add(dateField, "date");
		// the amount card is added once a currency is set

		add(searchLabel, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
		add(fieldChoice, AwtUtil.getConstraints(1, 0, 0.0f, 0.0f, 1, 1, true, true));
		// Column 3 with weightx 1.0 gives the value panel all extra width, while the label and
		// combo get none.
		add(valuePanel, AwtUtil.getConstraints(3, 0, 1.0f, 0.0f, 1, 1, true, true));

		fieldChoice.addActionListener(this);
		valueField.getDocument().addDocumentListener(this);
		dateField.getDocument().addDocumentListener(this);

		setOpaque(false);

		// Fills the combo, which selects its first item, and ends in searchBySelected, so the
		// listener can receive an initial search before the constructor returns.
		preferencesUpdated();
	}

	/**
	 * Rebuilds every combo label from mdGUI strings and reconciles the amount editor with the
	 * current currency. Because the combo is emptied first, the selection falls back to the first
	 * item, all fields.
	 */
	public synchronized void preferencesUpdated() {
		searchLabel.setText(mdGUI.getStr("srch") + " ");

		if(fieldChoice.getItemCount() > 0)
			fieldChoice.removeAllItems();

		fieldChoice.addItem(mdGUI.getStr("all_fields"));
		fieldChoice.addItem(mdGUI.getStr("txn_payee"));
		fieldChoice.addItem(mdGUI.getStr("txn_memo"));
		fieldChoice.addItem(mdGUI.getStr("txn_checknum"));
		fieldChoice.addItem(mdGUI.getStr("txn_account"));
		fieldChoice.addItem(mdGUI.getStr("txn_date"));


		// The amount editor is built lazily on the first call with a currency whose table is
		// non-null. A null table leaves only six items, so index 6 stays unreachable.
		if(currency != null) {
			if(amountField == null) {
				CurrencyTable ctable = currency.getTable();
				if(ctable != null) {
					UserPreferences prefs = mdGUI.getPreferences();
					char dec = prefs.getDecimalChar();
					amountField = new JCurrencyField(12, currency,
							ctable,
							dec, (dec == '.' ? ',' : '.'));
					amountField.setAllowQuickDecimal(false);
					// Appended last so its combo index is 6, which matches the amount entry in
					// cardIDs.
					fieldChoice.addItem(mdGUI.getStr("txn_amount"));
					amountField.getDocument().addDocumentListener(this);
					valuePanel.add(amountField, "amount");
				}
			} else {
				// Reused editor: only its separators are refreshed, and its combo item is added
				// again because removeAllItems dropped it.
				char dec = mdGUI.getPreferences().getDecimalChar();
				amountField.setDecimalCharacter(dec, 
						(dec == '.' ? ',' : '.'));
				fieldChoice.addItem(mdGUI.getStr("txn_amount"));
			}
			if(amountField != null)
				amountField.updatePreferences(mdGUI.getPreferences());
		} else if(amountField != null) {
			amountField.getDocument().removeDocumentListener(this);
			valuePanel.remove(amountField);
			amountField = null;
		}


		searchBySelected();
	}

	/**
	 * Shows the card for the selected index, focuses its editor and notifies the listener. Index
	 * -1 (an empty combo) does nothing at all.
	 */
	private void searchBySelected() {
		int idx = fieldChoice.getSelectedIndex();
		if(idx >= 0) {
			String cardID = cardIDs[idx];
			valueCards.show(valuePanel, cardID);
			if(cardID.equals("text")) {
				// Switching to a text entry starts from an empty string, while the date and amount
				// editors keep what was typed. Clearing non-empty text also fires removeUpdate, so
				// the listener can hear about it twice.
				this.valueField.setText("");
				this.valueField.requestFocus();
			} else if(cardID.equals("date")) {
				this.dateField.requestFocus();
			} else if(cardID.equals("amount") && amountField != null) {
				this.amountField.requestFocus();
			}
			if(searchListener != null)
				searchListener.searchUpdated(getTxnSearch());
		}
	}

	/**
	 * Sends focus to the editor on the visible card rather than to the panel, and leaves the text
	 * and listener untouched.
	 */
	public void requestFocus() {
		int idx = fieldChoice.getSelectedIndex();
		if(idx >= 0) {
			String cardID = cardIDs[idx];
			if(cardID.equals("text")) {
				this.valueField.requestFocus();
			} else if(cardID.equals("date")) {
				this.dateField.requestFocus();
			} else if(cardID.equals("amount") && amountField != null) {
				this.amountField.requestFocus();
			}
		}
	}

	public void actionPerformed(ActionEvent evt) {
		searchBySelected();
	}
	/**
	 * Any change in any of the three editors, including hidden ones whose listeners stay attached,
	 * rebuilds the whole search from the current combo selection.
	 */
	public void changedUpdate(DocumentEvent evt) {
			if(searchListener != null)
				searchListener.searchUpdated(getTxnSearch());
	}
	public void insertUpdate(DocumentEvent evt) {
		if(searchListener != null)
			searchListener.searchUpdated(getTxnSearch());
	}
	public void removeUpdate(DocumentEvent evt) {
		if(searchListener != null)
			searchListener.searchUpdated(getTxnSearch());
	}

	/**
	 * Identity check: passing the same CurrencyType object keeps the existing editor and its
	 * value. A different object discards it so preferencesUpdated builds one for the new currency.
	 */
	public void setCurrencyType(CurrencyType currency) {
		if(amountField != null && currency != this.currency) {
			amountField.getDocument().removeDocumentListener(this);
			valuePanel.remove(amountField);
			amountField = null;
		}
		this.currency = currency;
		preferencesUpdated();
	}

	/**
	 * Re-applies the current selection, clearing a visible text editor and notifying the listener
	 * again.
	 */
	public void reset() {
		searchBySelected();
	}

	/**
	 * Maps the combo index to a search. Indexes 1 to 4 give field codes 1, 3, 0 and 2 for a
	 * GenericTxnSearch over the text editor; 5 and 6 return date and amount searches; 0 and -1 use
	 * code 50. For example, memo (index 2) with text "rent" yields GenericTxnSearch(3, "rent").
	 */
	public TxnSearch getTxnSearch() {
		TxnSearch search = null;

		int whichField = 50;
		switch(fieldChoice.getSelectedIndex()) {
		case 1:
			whichField = 1;
			break;
		case 2:
			whichField = 3;
			break;
		case 3:
			whichField = 0;
			break;
		case 4:
			whichField = 2;
			break;
		case 5:
			// date search
			return new TxnDateSearch(dateField.parseDateInt());
		case 6:
			// amount search
			return new TxnAmountSearch(currency.getDoubleValue(amountField.parseValue()));
		default:
			whichField = 50;
			break;
		}

		return new GenericTxnSearch(whichField, valueField.getText());
	}
}
