/*
 * Builds a form of labelled fields for editing a currency or security and writes the edited values
 * back to the same CurrencyType object. The constructor fills each field from that object and lays
 * out the rows: the ticker row appears only for securities, the price row only for new securities,
 * and the decimal-places row only for new items. saveCurrency later reads the fields back through
 * the object's setters and ends with syncItem. Both methods rely on the isNewCurrency flag and on
 * rateField staying null whenever no price row was built.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CurrInfoPanel extends JPanel {
    private JTextField idField;
    private JTextField nameField;
    /**
     * Stays null unless a new security is being created; both the layout and saveCurrency test for
     * null to decide whether a price exists.
     */
    private JRateField rateField = null;
    private JTextField tickerSymbolField;
    private JTextField prefixField;
    private JTextField suffixField;
    private JTextField numDecimalField;
    private JCheckBox showInUIBox;
    private JButton historyButton;

    /**
     * True when the item's ID is -1. It decides whether the decimal-places row is shown and
     * editable, and whether saveCurrency parses it.
     */
    private boolean isNewCurrency;
    private Resources resources;
    private CurrencyType currencyType;
    
    public CurrInfoPanel(Main pelnoviaUI, CurrencyType currencyType) {
        this.currencyType = currencyType;
        isNewCurrency = currencyType.getID() == -1;

        resources = pelnoviaUI.getPreferences().getResources();
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));
        char dc = pelnoviaUI.getPreferences().getDecimalChar();
        char otherDec = dc == ',' ? '.' : ',';

        idField = new JTextField(currencyType.getIDString());
        nameField = new JTextField(currencyType.getName(), 20);

        // A new security gets a price field that starts at 1.0 and is built with the user's
        // preferred decimal character.
        if (isNewCurrency && currencyType.getCurrencyType() == CurrencyType.Type.SECURITY) {
            rateField = new JRateField(dc);
            rateField.setValue(1.000D);
        }

        tickerSymbolField = new JTextField(currencyType.getTickerSymbol());
        prefixField = new JTextField(currencyType.getPrefix());
        suffixField = new JTextField(currencyType.getSuffix());
        numDecimalField = new JTextField(String.valueOf(currencyType.getDecimalPlaces()));
        showInUIBox = new JCheckBox(resources.strings().show_on_hp, !currencyType.getHideInUI());
        // Decimal places can only be typed for a new item; for an existing item the row is not
        // added below either.
        numDecimalField.setEditable(isNewCurrency);

        boolean isSecurity = currencyType.getCurrencyType() == CurrencyType.Type.SECURITY;
        
        // Labels go in column 1 and fields in column 2. currentRow advances only after the field
        // is added, so each label shares a row with its field, and struts fill the first and last
        // rows.
        int currentRow = 0;
        add(Box.createVerticalStrut(20), AwtUtil.getConstraints(2, currentRow++, 0, 0, 1, 1, true, false));
        add(new JLabel((isSecurity ? resources.getString("security_id") : resources.getString("currency_id")) + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
        add(this.idField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));
        add(new JLabel((isSecurity ? resources.getString("sec_name") : resources.getString("currency_name")) + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
        add(nameField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));

        if (isSecurity) {
            add(new JLabel(resources.strings().currency_ticker + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
            add(tickerSymbolField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));
        }

        if (rateField != null) {
            add(new JLabel((isSecurity ? resources.getString("sec_price") : resources.getString("currency_rate")) + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
            add(rateField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));
        }

        add(new JLabel(resources.strings().currency_prefix + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
        add(this.prefixField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));
        add(new JLabel(resources.strings().currency_suffix + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
        add(this.suffixField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));

        if (isNewCurrency) {
            add(new JLabel(resources.strings().currency_num_decimal_points + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(1, currentRow, 0, 0, 1, 1, true, true, 2, 2, 2, 0));
            add(this.numDecimalField, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));
        }

        add(showInUIBox, AwtUtil.getConstraints(2, currentRow++, 1, 0, 1, 1, true, false, 2, 0, 2, 2));
        add(Box.createVerticalStrut(20), AwtUtil.getConstraints(2, currentRow++, 0, 0, 1, 1, true, false));
    }

    public void saveCurrency() {
        // Only the ID is trimmed; name, prefix, suffix and ticker are stored exactly as typed. The
        // checkbox value is inverted because it means shown, while the model stores hidden.
        currencyType.setIDString(this.idField.getText().trim());
        currencyType.setName(nameField.getText());
        currencyType.setPrefix(prefixField.getText());
        currencyType.setSuffix(suffixField.getText());
        currencyType.setHideInUI(!showInUIBox.isSelected());

        if (currencyType.getCurrencyType() == CurrencyType.Type.SECURITY) {
            currencyType.setTickerSymbol(tickerSymbolField.getText());
        }

        if (isNewCurrency) {
            try {
                // Text that is not a whole number, such as 2.5, is ignored, and the decimal places
                // keep their earlier value.
                currencyType.setDecimalPlaces(Integer.parseInt(numDecimalField.getText().trim()));
            } catch (Exception e) { }
        }

        if (rateField != null) {
            // The price is stored as its reciprocal: if Util.safeRate returns 4.0 for the entered
            // price, the relative rate becomes 0.25.
            currencyType.setRelativeRate(1 / Util.safeRate(rateField.getValue()));
        }

        // Called after every setter, so the sync sees all the edits.
        currencyType.syncItem();
    }

}
