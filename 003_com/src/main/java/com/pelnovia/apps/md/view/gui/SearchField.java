/*
 * Lays out a search bar of a label, a combo box that picks which transaction field to search, and
 * a card panel that shows a text, date or amount editor for the chosen field. Every combo
 * selection change and every edit in any editor's document rebuilds a TxnSearch through
 * getTxnSearch and hands it to the SearchListener. preferencesUpdated refills the combo items and
 * creates, updates or drops the amount editor according to the current currency. setCurrencyType
 * discards the amount editor when the currency changes and then rebuilds through
 * preferencesUpdated.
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

/**
 * User interface for displaying a search text field, which can be used
 * to search using various kinds of fields.
 */
public class SearchField
	extends JPanel
	implements
		ActionListener,
		DocumentListener
{
	private JLabel      searchLabel = null;
	private JComboBox   fieldChoice = null;
	private JTextField  valueField  = null;
	private JDateField  dateField  = null;
	private JCurrencyField amountField = null;
	private JPanel        valuePanel;
	private CardLayout    valueCards;
	/**
	 * Indexed by the combo's selected index: entries 0 to 4 (all fields, payee, memo, check
	 * number, account) share the text card, 5 is the date card and 6 the amount card; this order
	 * must match the items added in preferencesUpdated and the cases in getTxnSearch.
	 */
	private final String[] cardIDs = { "text", "text", "text", "text", "text", "date", "amount" };
	
	/** the search listener */
	private SearchListener searchListener = null;

	/**
	 * While null, no amount editor exists and the amount item is not offered, so index 6 cannot be
	 * selected.
	 */
	private CurrencyType currency = null;
			
	private PelnoviaGUI mdGUI;
	
	private TxnSearch search = null;
	
	
	/**
	 * Construct the search field
	 * @param mdGUI the GUI object
	 * @param searchListener notified whenever the search changes
	 */
	public SearchField(PelnoviaGUI mdGUI,
		SearchListener  searchListener)
	{
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		this.searchListener = searchListener;
		fieldChoice = new JComboBox();
		// A heavyweight popup can draw over heavyweight components, which a lightweight popup
		// cannot.
		fieldChoice.setLightWeightPopupEnabled(false);
		valueCards = new CardLayout();
		valuePanel = new JPanel(valueCards);
		valuePanel.setMinimumSize(new Dimension(100, 10));
		valueField  = new JTextField("", 15);
		dateField   = new com.pelnovia.awt.JDateField(mdGUI.getPreferences().getShortDateFormatter());
		searchLabel = new JLabel(" ", SwingConstants.RIGHT);
		valuePanel.add(valueField, "text");
		valuePanel.add(dateField, "date");
		add(searchLabel,  AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true));
		add(fieldChoice,  AwtUtil.getConstraints(1, 0, 0f, 0f, 1, 1, true, true));
		add(valuePanel,  AwtUtil.getConstraints(3, 0, 1f, 0f, 1, 1, true, true));
		
		fieldChoice.addActionListener(this);
		valueField.getDocument().addDocumentListener(this);
		dateField.getDocument().addDocumentListener(this);
		
		// Runs after the listeners are attached, so the search listener is already notified once
		// during construction.
		preferencesUpdated();
	}
	
	/**
	 * This is called whenever the preferences have been updated.
	 */
	public synchronized void preferencesUpdated() {
		searchLabel.setText(mdGUI.getStr("srch")+" ");

		if (fieldChoice.getItemCount() > 0) {
			// The combo's action listener is already attached, so clearing and refilling can fire
			// selection events into searchBySelected; refilling leaves the first item, all fields,
			// selected.
			fieldChoice.removeAllItems();
		}
		fieldChoice.addItem(mdGUI.getStr("all_fields"));
		fieldChoice.addItem(mdGUI.getStr("txn_payee"));
		fieldChoice.addItem(mdGUI.getStr("txn_memo"));
		fieldChoice.addItem(mdGUI.getStr("txn_checknum"));
		fieldChoice.addItem(mdGUI.getStr("txn_account"));
		fieldChoice.addItem(mdGUI.getStr("txn_date"));

		if (currency != null) {
			// The amount editor is built only when the currency has a table; without one the
			// amount item is never added.
			if (amountField == null) {
				CurrencyTable ctable = currency.getTable();
				if (ctable != null) {
					UserPreferences prefs = mdGUI.getPreferences();
					char dec = prefs.getDecimalChar();
					amountField = new com.pelnovia.awt.JCurrencyField(12, currency,
						ctable, dec, (dec == '.' ? ',' : '.'));
					amountField.setAllowQuickDecimal(false);
					fieldChoice.addItem(mdGUI.getStr("txn_amount"));
					amountField.getDocument().addDocumentListener(this);
					valuePanel.add(amountField, "amount");
				}
			} else {
				// The existing editor is kept and only its separators are refreshed; its item must
				// be re-added because all items were cleared above.
				char dec = mdGUI.getPreferences().getDecimalChar();
				amountField.setDecimalCharacter(dec, (dec == '.' ? ',' : '.'));
				fieldChoice.addItem(mdGUI.getStr("txn_amount"));
			}
			if (amountField != null)
				amountField.updatePreferences(mdGUI.getPreferences());
		} else {
			// With no currency, the amount editor is detached from the panel and stops notifying
			// this object.
			if (amountField != null) {
				amountField.getDocument().removeDocumentListener(this);
				valuePanel.remove(amountField);
				amountField = null;
			}
		}
		searchBySelected();
	}
	
	/**
	 * Shows the card for the selected field and notifies the listener; text fields are cleared on
	 * every switch, while the date and amount editors keep their values.
	 */
	private void searchBySelected() {
		int idx = fieldChoice.getSelectedIndex();
		if (idx >= 0) {
			String cardID = cardIDs[idx];
			valueCards.show(valuePanel, cardID);
			if (cardID.equals("text")) {
				// Clearing a non-empty text fires removeUpdate, so the listener can receive a
				// search here as well as the one sent below.
				valueField.setText("");
				valueField.requestFocus();
			} else
			if (cardID.equals("date")) {
				dateField.requestFocus();
			} else
			if (cardID.equals("amount")) {
				if (amountField != null) {
					amountField.requestFocus();
				}
			}
			if (searchListener != null)
				searchListener.searchUpdated(getTxnSearch());
		}				
	}
	
	@Override
	public void requestFocus() {
		// Moves focus to the visible editor using the same index mapping, without clearing text or
		// notifying anyone.
		int idx = fieldChoice.getSelectedIndex();
		if (idx >= 0) {
			String cardID = cardIDs[idx];
			if (cardID.equals("text")) {
				valueField.requestFocus();
			} else
			if (cardID.equals("date")) {
				dateField.requestFocus();
			} else
			if (cardID.equals("amount")) {
				if (amountField != null) {
					amountField.requestFocus();
				}
			}
		}
	}
	
	public void actionPerformed(ActionEvent evt) {
		searchBySelected();
	}
	
	/**
	 * All three document events respond the same way: the search is rebuilt from the current
	 * selection and editor contents.
	 */
	public void changedUpdate(DocumentEvent evt) {
		if (searchListener != null)
			searchListener.searchUpdated(getTxnSearch());
	}
	
	public void insertUpdate(DocumentEvent evt) {
		if (searchListener != null)
			searchListener.searchUpdated(getTxnSearch());
	}
	
	public void removeUpdate(DocumentEvent evt) {
		if (searchListener != null)
			searchListener.searchUpdated(getTxnSearch());
	}
	
	public void setCurrencyType(CurrencyType currency) {
		// Compares references, so only a different currency object discards the editor;
		// preferencesUpdated then builds a new one for the new currency.
		if (amountField != null && currency != this.currency) {
			amountField.getDocument().removeDocumentListener(this);
			valuePanel.remove(amountField);
			amountField = null;
		}
		this.currency = currency;
		preferencesUpdated();
	}
	
	public void reset() {
		// Reselecting the current card clears any text value and sends a fresh search to the
		// listener.
		searchBySelected();
	}
	
	public TxnSearch getTxnSearch() {
		TxnSearch search = null;
		GenericTxnSearch.Field whichField = GenericTxnSearch.Field.ANY_TEXT;
		switch(fieldChoice.getSelectedIndex()) {
		// A selected index of -1, which occurs when the combo is empty, falls through to the
		// all-fields text search.
		default:
		case 0:
			whichField = GenericTxnSearch.Field.ANY_TEXT;
			break;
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
			// Relies on currency and amountField being set, which holds whenever index 6 exists in
			// the combo.
			return new TxnAmountSearch(currency.getDoubleValue(amountField.parseValue()));
		}
		// All five text choices produce one GenericTxnSearch that differs only in the field kind.
		return new GenericTxnSearch(whichField, this.valueField.getText(), 
				mdGUI.getPreferences().getShortDateFormatter());
	}
}
