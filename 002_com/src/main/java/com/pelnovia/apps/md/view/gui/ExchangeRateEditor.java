/*
 * Panel for entering the exchange rate between a primary and an other currency, with a combo box
 * choosing whether the typed number reads primary/other or other/primary. getValue and setValue
 * translate between the displayed number and a single-direction rate by taking the reciprocal when
 * the second direction is selected. Whenever the currencies, value, direction or typed text
 * change, refresh computes a raw rate via CurrencyTable.getRawRate and, when an editor is
 * supplied, shows the editor's transaction amount converted into the other currency. Missing or
 * equal currencies lock the rate at 1.0 and make it read-only.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Special component to edit the exchange rate, exposing a field for the rate and a pull-down for specifying which way the rate
 * should be interpreted.
 *
 */
public class ExchangeRateEditor extends JPanel implements ItemListener, KeyListener {
    private CurrencyTable currencyTable;
    private PelnoviaGUI mdGUI;
    private TxnEditorInterface editor;

    private JComboBox rateDirectionChoice;
    private JRateField rateField;
    private JLabel otherAmountLabel;
    private CurrencyType primaryCurrency = null;
    private CurrencyType otherCurrency = null;

    private DefaultComboBoxModel choiceModel = new DefaultComboBoxModel();

    /**
     * Direction last seen by itemStateChanged; it starts at 0, matching the first entry that
     * resetDirectionChoice selects.
     */
    private int lastDirection = 0;            // so we can toggle between conversion rates
    private char dec;                            // decimal character - '.' or ','
    private char otherDecimalChar;               // the decimal character not in use - '.' or ','


    public ExchangeRateEditor(PelnoviaGUI mdGUI, CurrencyTable currencyTable, CurrencyType primaryCurrency, TxnEditorInterface editor) {
        this.currencyTable = currencyTable;
        this.mdGUI = mdGUI;
        this.primaryCurrency = primaryCurrency;
        this.editor = editor;

        this.setLayout(new GridBagLayout());

        dec = mdGUI.getMain().getPreferences().getDecimalChar();
        otherDecimalChar = (dec == ',') ? '.' : ',';


        // create my components and then layout the UI
        rateField = new JRateField(dec);
        rateDirectionChoice = new JComboBox(choiceModel);
        otherAmountLabel = new JLabel("     ", SwingConstants.RIGHT);

        // show the converted amount in italics
        Font cf = otherAmountLabel.getFont();
        otherAmountLabel.setFont(new Font(cf.getName(), Font.ITALIC, cf.getSize()));
        int currentRow = 0;
        add(new JLabel(mdGUI.getStr("txn_rate") + ":  ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentRow, 0, 0, 1, 1, true, true));
        add(rateField, AwtUtil.getConstraints(1, currentRow, 1, 0, 1, 1, true, true));
        add(rateDirectionChoice, AwtUtil.getConstraints(2, currentRow++, 0, 0, 1, 1, true, true));

        if (editor != null) {
        // The converted-amount label is laid out only when an editor exists, since refresh fills
        // it in only in that case.
        add(otherAmountLabel, AwtUtil.getConstraints(0, currentRow++, 1, 1, 3, 1, true, true));
        }

        rateDirectionChoice.addItemListener(this);
        rateField.addKeyListener(this);
    }


    public void setPrimaryCurrencyType(CurrencyType currency) {
        primaryCurrency = currency;
        resetDirectionChoice();
        refresh();
    }

    public void setOtherCurrencyType(CurrencyType currency) {
        otherCurrency = currency;
        resetDirectionChoice();
        refresh();
    }


    /**
     * Overrides the JPanel method: disabling also hides the whole panel, and refresh calls this to
     * show or hide it depending on the selected direction.
     */
    public void setEnabled(boolean editable) {
        rateField.setEditable(editable);
        rateDirectionChoice.setEnabled(editable);
        this.setVisible(editable);
    }

    public void setDecimalCharacter(char dec) {
        rateField.setDecimalCharacter(dec);
    }

    public double getValue() {
        // Index 0, or no selection, means the field holds the stored direction, while index 1
        // means it shows the reciprocal, so a field value of 4 yields 0.25.
        return (rateDirectionChoice.getSelectedIndex() <= 0) ? rateField.getValue() : 1.0 / rateField.getValue();
    }

    public void setValue(double newRate) {
        if (rateDirectionChoice.getSelectedIndex() <= 0) {
            rateField.setValue(newRate);
        } else {
            // Mirror of getValue: with the second direction selected, a stored rate of 0.25 is
            // displayed as 4.
            rateField.setValue(1.0 / newRate);
        }
        refresh();
    }

    public void keyPressed(KeyEvent evt) {
    }

    public void keyReleased(KeyEvent evt) {
        // Refreshing on every key release keeps the converted amount in step with the typed rate;
        // a read-only field skips this.
        if (rateField.isEditable())
            refresh();
    }

    public void keyTyped(KeyEvent evt) {
    }


    // rebuilds the exchange rate conversions based on the primary/other currencies.
    // Note - call refresh() after updating this
    private void resetDirectionChoice() {
        if (otherCurrency == null || primaryCurrency == null || otherCurrency == primaryCurrency) {
            rateField.setValue(1.0);
            rateField.setEditable(false);
            rateDirectionChoice.setEnabled(false);
            otherAmountLabel.setText("");
        } else {
            int currentIndex = rateDirectionChoice.getSelectedIndex();

            // Replaces the two labels in place by inserting each new entry and then dropping the
            // old one pushed into the next slot, so the model ends with exactly two entries. For
            // example, [P/A, A/P] becomes [P/C, C/P] after the other currency changes from A to C,
            // and on the first call, with an empty model, both entries are simply added.
            choiceModel.insertElementAt(primaryCurrency.getIDString() + '/' + otherCurrency.getIDString(), 0);
            if (choiceModel.getSize() > 2) choiceModel.removeElementAt(1);
            choiceModel.insertElementAt(otherCurrency.getIDString() + '/' + primaryCurrency.getIDString(), 1);
            if (choiceModel.getSize() > 2) choiceModel.removeElementAt(2);

            // Keeping the previous index lets the chosen direction survive a currency change; with
            // no prior selection, the first direction is picked.
            if (currentIndex >= 0) {
                rateDirectionChoice.setSelectedIndex(currentIndex);
            } else {
                rateDirectionChoice.setSelectedIndex(0);
            }
        }
    }

    public void refresh() {
        if (otherCurrency == null || primaryCurrency == null || otherCurrency == primaryCurrency) {
            rateField.setValue(1.0);
            rateField.setEditable(false);
            rateDirectionChoice.setEnabled(false);
            otherAmountLabel.setText("");
        } else {
            double rate = rateField.getValue();

            // A zero rate is replaced by 1e-9 so the reciprocal below never divides by zero.
            if (rate == 0.0)
                rate = 1e-9;
            int rateDir = rateDirectionChoice.getSelectedIndex();
            // The panel is shown only when index 0 or 1 is selected; any other index hides it
            // through setEnabled(false).
            if (rateDir >= 0 && rateDir <= 1) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
            if (rateDir == 1) {
                // forward rate
                rate = CurrencyTable.getRawRate(otherCurrency, primaryCurrency, rate);
            } else {
                // reverse rate
                rate = CurrencyTable.getRawRate(otherCurrency, primaryCurrency, 1.0 / rate);
            }

            // without an editor there is no amount to convert
            if (editor != null) {
                long fromVal = editor.getTransactionAmount();
                // The sign is flipped, and the label shows the absolute value: an amount of 1000
                // with a raw rate of 0.5 gives -500, displayed as 500 with the other currency's
                // prefix, suffix and id.
                long otherVal = Math.round(-fromVal * rate);
                otherAmountLabel.setText((" => " + otherCurrency.getPrefix() + " " +
                        otherCurrency.format(Math.abs(otherVal), dec) + " " + otherCurrency.getSuffix()).trim() +
                        " (" + otherCurrency.getIDString() + ')');
            }

            this.validate();
        }
    }

    JTextField getRateField() {
        return rateField;
    }


    public void itemStateChanged(ItemEvent evt) {
        if (evt.getSource() == rateDirectionChoice) {
            // if the new rate direction is different, then flip the rate too
            int thisDirection = rateDirectionChoice.getSelectedIndex();
            // Switching direction replaces the field with its reciprocal, so getValue still
            // returns the same stored rate, e.g. 2 becomes 0.5; a zero field is treated as 1e-8
            // first.
            if (thisDirection != lastDirection) {
                double rate = rateField.getValue();
                if (rate == 0) rate = 0.00000001;
                rateField.setValue(1.0 / rate);
                this.refresh();
            }
            lastDirection = thisDirection;
        }
    }
}
