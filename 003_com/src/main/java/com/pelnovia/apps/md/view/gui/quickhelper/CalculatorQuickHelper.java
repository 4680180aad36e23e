/*
 * Works out a typed formula and shows the result with a copy button, and can show the amount in
 * other currencies. The text from textWasUpdated may end in a currency ID from the current book.
 * If it does, that word is removed and the result is formatted in that currency. A grid is then
 * filled with the value in each other currency of type CURRENCY. The panel is built once in the
 * constructor, and each text update rewrites its label and its currency grid.
 */
package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A quick-helper window that looks for formula's in the text that the user
 * is typing and responds with the result.
 */
public class CalculatorQuickHelper implements QuickHelper {

	private PelnoviaGUI mdGUI;
	private UserPreferences prefs;
	/**
	 * Limits the conversion grid, but it is only checked when a row of four closes, so the grid
	 * ends on a full row.
	 */
	private static final int MAX_CURRENCIES = 42;
	private String helperText;
	/**
	 * The shown result string, either the formatted value or "invalid"; the copy action puts
	 * exactly this text on the clipboard.
	 */
	private String calcResult;
	private MDAction copyAction;
	private JPanel helperPanel;
	private JPanel currenciesPanel;
	private JPanel calcPanel;
	private JLabel calcResultLabel = new JLabel(" ", SwingConstants.LEFT);

	private HelperWindow helperWindow;

	@Override
	public JComponent getHelperUI() {
		return helperPanel;
	}

	@Override
	public void goneAway() {
	}

	/**
	 * Builds a new calculator helper. 
	 */
	public CalculatorQuickHelper(PelnoviaGUI mdGUI, HelperWindow helperWindow) {
		this.mdGUI = mdGUI;
		this.prefs = mdGUI.getPreferences();
		calcPanel = new JPanel(new GridBagLayout());
		helperPanel = new JPanel(new GridBagLayout());
		helperPanel.add(helperWindow.getTitlePanel(mdGUI.getStr("tools_normal_calc")), GridC.getc(0, 0).fillboth());
		helperPanel.add(calcPanel, GridC.getc(0, 1).wx(1.0f).fillx());
		calcResultLabel = new JLabel(" ", SwingConstants.LEFT);
		currenciesPanel = new JPanel(new GridBagLayout());
		currenciesPanel.setOpaque(false);
		copyAction = new MDAction(mdGUI, "edit_copy") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				StringSelection selection = new StringSelection(calcResult);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			}
		};
		JButton copyButton = PelnoviaLAF.makePlainButton(copyAction);
		copyButton.putClientProperty("JButton.buttonType", "roundRect");
		calcPanel.add(calcResultLabel, GridC.getc(0, 0).insets(8, 16, 8, 0).fillx().wx(1.0f));
		calcPanel.add(copyButton, GridC.getc(1, 0).insets(8, 8, 8, 0));
		calcPanel.add(currenciesPanel, GridC.getc(0, 1).colspan(2));
	}

	@Override
	public boolean textWasUpdated(String text) {
		// Text shorter than three non-space characters never counts as a formula, and returning
		// false tells the caller this helper has nothing to show.
		if (text==null || StringUtils.isEmpty(text) || text.trim().length()<3) return false;

		// check for an optional currency code at the end of the calculation
		int lastSpace = text.lastIndexOf(' ');
		CurrencyTable ctable = null;
		CurrencyType curr    = null;
		if (lastSpace>0) {
			String lastToken = text.substring(lastSpace+1);
			AccountBook book = mdGUI.getCurrentBook();
			if (book!=null) {
				ctable = book.getCurrencies();
				curr   = ctable.getCurrencyByIDString(lastToken);
				if (curr!=null) {
					text = text.substring(0, lastSpace).trim();
				}
			}
		}
		
		// A matched currency keeps the text even when it doesn't look like a formula, so a bad
		// expression then reaches the catch and shows "invalid".
		if ((!StringUtils.looksLikeFormula(text)) && (!StringUtils.isNumeric(text)) && (curr==null)) return false;

		helperText = text;
		char decimalChar = prefs.getDecimalChar();
		try {
			double d = StringUtils.parseFormula(helperText, decimalChar);
			if (curr!=null) {
				long amount = curr.getLongValue(d);
				calcResult = curr.formatFancy(amount, decimalChar) + " " + curr.getIDString();
				currenciesPanel.removeAll();
				int col = 0;
				int row = 0;
				int numCurrencies = 0;
				// Each currency takes two grid columns, the ID label at col*2 and the value at
				// col*2+1, so one row holds four currencies. Securities and other non-currency
				// types, and the source currency itself, are skipped.
				for (CurrencyType aCurr : ctable.getAllCurrencies()) {
					if (aCurr==curr) continue;
					if (aCurr.getCurrencyType()!=CurrencyType.Type.CURRENCY) continue;
					long otherVal = CurrencyUtil.convertValue(amount, curr, aCurr);
					JLabel currIDLabel = new JLabel(aCurr.getIDString());
					currIDLabel.setOpaque(false);
					JLabel currValLabel = new JLabel(aCurr.format(otherVal, decimalChar));
					currValLabel.setOpaque(false);
					currenciesPanel.add(currIDLabel, GridC.getc(col*2, row).insets(2, 6, 2, 4).east());
					currenciesPanel.add(currValLabel, GridC.getc(col*2+1, row).insets(2, 2, 2, 6).west());
					if (col++>=3) {
						row++;
						col = 0;
						if (numCurrencies>=MAX_CURRENCIES) break;
					}
					numCurrencies++;
				}
				if (numCurrencies>0) {
					currenciesPanel.add(Box.createVerticalStrut(8), GridC.getc(0, ++row));
				}
			} else {
				calcResult = StringUtils.formatRate(d, decimalChar);
				currenciesPanel.removeAll();
			}
			calcResultLabel.setText(calcResult);
			calcResultLabel.setForeground(MDColors.getSingleton().defaultTextForeground);
			copyAction.setEnabled(true);
		} catch (Exception e) {
			calcResult = "invalid";
			calcResultLabel.setText(calcResult);
			calcResultLabel.setForeground(MDColors.getSingleton().tertiaryTextFG);
			copyAction.setEnabled(false);
		}
		calcResultLabel.invalidate();
		return true;
	}

}
