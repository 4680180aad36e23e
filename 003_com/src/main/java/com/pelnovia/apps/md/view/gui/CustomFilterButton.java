/*
 * Provides a split filter control for a bank account panel: a main toggle button that applies a
 * custom date filter, and a narrow arrow button whose popup opens a dialog to edit that filter.
 * The range is one int that holds either a day count or a date int. customDateInt is the value
 * saved on the current account, and lastUsedCustomInt is the value saved in the global
 * preferences. When the dialog is accepted it writes both values, rebuilds the main button's
 * action and clicks it. updateButtonText then relabels the button from customDateInt.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class CustomFilterButton extends JToggleButton {
    private JToggleButton mainButton;
    private JButton arrowButton;
    /**
     * Per-account value from the account parameter custom_filter_int; -1 means none is set, either
     * because the account has none or because there is no account.
     */
    private int customDateInt = -1;
    /**
     * Global value from the preference last_custom_filter_int, which the filter uses when the
     * account has no value of its own.
     */
    private int lastUsedCustomInt = -1;
    private Account acct;
    private PelnoviaGUI mdGUI;

    @Override
    public void doClick() {
        super.doClick();
        mainButton.doClick();
    }

    public CustomFilterButton(final BankAcctPanel acctPanel, final PelnoviaGUI mdGUI) {
        acct = acctPanel.getAccount();
        this.mdGUI = mdGUI;
        lastUsedCustomInt = mdGUI.getPreferences().getIntSetting("last_custom_filter_int", -1);
        customDateInt = acct == null ? -1 : acct.getIntParameter("custom_filter_int", -1);

        final JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem(new AbstractAction(mdGUI.getStr("edit_custom_filter")) {
            @Override
            public void actionPerformed(ActionEvent e) {

                // With no remembered value, the preference is read again with a default of 60, so
                // an unset preference opens the dialog at 60 days.
                if (lastUsedCustomInt == -1) {
                    lastUsedCustomInt = mdGUI.getPreferences().getIntSetting("last_custom_filter_int", 60);
                }

                // edit the setting
                JPanel p = new JPanel(new GridBagLayout());

                JRadioButton daysButton = new JRadioButton(mdGUI.getStr("last_x_days"));
                // Days mode is chosen for values below 18000000 and date mode for values above. A
                // stored date shows 60 in the days box; a value of 30 selects days mode and shows
                // 30.
                daysButton.setSelected(lastUsedCustomInt < 18000000);
                JTextField daysText = new JTextField();
                daysText.setText(lastUsedCustomInt > 18000000 ? "60" : Integer.toString(lastUsedCustomInt));

                JRadioButton dateButton = new JRadioButton(mdGUI.getStr("since_date"));
                dateButton.setSelected(lastUsedCustomInt > 18000000);
                JDateField dateText = new JDateField(mdGUI);
                if (lastUsedCustomInt > 18000000) {
                    dateText.setDateInt(lastUsedCustomInt);
                }

                ButtonGroup group = new ButtonGroup();
                group.add(daysButton);
                group.add(dateButton);

                p.add(daysButton, GridC.getc(0, 0).wx(1f).east());
                p.add(daysText, GridC.getc(1, 0).wx(1f).fillx());
                p.add(dateButton, GridC.getc(0, 1).wx(1f).east());
                p.add(dateText, GridC.getc(1, 1).wx(1f).fillx());

                int result = JOptionPane.showConfirmDialog(arrowButton, p, mdGUI.getStr("edit_custom_filter"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                if (result == JOptionPane.OK_OPTION) {
                    if (daysButton.isSelected()) {
                        // Text in the days field that is not a number leaves the filter as it was.
                        try {
                            customDateInt = Integer.parseInt(daysText.getText().trim());
                        }
                        catch (NumberFormatException ex) {
                            return;
                        }
                    }
                    else {
                        customDateInt = dateText.getDateInt();
                    }

                    // The accepted value becomes the account's own filter and is also saved to
                    // preferences as the last-used value.
                    lastUsedCustomInt = customDateInt;

                    if (acct != null) {
                        acct.setParameter("custom_filter_int", customDateInt);
                    }

                    mdGUI.getPreferences().setSetting("last_custom_filter_int", lastUsedCustomInt);

                    // A new filter action is installed and clicked so the panel applies the new
                    // range at once, and then the label is updated to match.
                    mainButton.setAction(createCustomFilterAndAction(acctPanel));
                    mainButton.doClick();
                    updateButtonText();
                }
            }
        }));


        // create the filter
        mainButton = new JToggleButton(createCustomFilterAndAction(acctPanel));
        mdGUI.applyFilterBarProperties(mainButton, FlatButtonUI.FlatButtonType.MIDDLE);
        mainButton.setFocusable(false);
        mainButton.setActionCommand("custom");
        mainButton.setName("custom");
        updateButtonText();

        arrowButton = new JButton();
        arrowButton.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.getColors().defaultTextForeground));
        arrowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The popup opens three quarters of the way across and down the arrow, at (15, 18)
                // for a 20 by 24 button.
                menu.show(arrowButton, (arrowButton.getWidth() * 3/ 4), (arrowButton.getHeight() * 3 / 4));

            }
        });
        mdGUI.applyFilterBarProperties(arrowButton, FlatButtonUI.FlatButtonType.RIGHT);
        arrowButton.setUI(PelnoviaLAF.filterBarButtonUIRight);
        Dimension sz = arrowButton.getPreferredSize();
        // Keeps the preferred height but fixes the arrow at 20 pixels wide.
        sz.width = 20;
        arrowButton.setPreferredSize(sz);
        arrowButton.setFocusable(false);

        this.setBorderPainted(false);
        arrowButton.setBorderPainted(false);
        mainButton.setBorderPainted(false);
        this.setLayout(new BorderLayout());
        this.setMargin(new Insets(0, -6, 0, -6));
        add(mainButton, BorderLayout.CENTER);
        add(arrowButton, BorderLayout.EAST);
    }

    private void updateButtonText() {
        String buttonText;
        // Labels follow the same split as the filter. A date int gives the since text with {date}
        // replaced by the short-format date, -1 gives the plain custom label, and any other value
        // replaces "Last X" in the days text with the count, such as 30.
        if (customDateInt > 18000000) {
            String shortDateStr = mdGUI.getPreferences().getShortDateFormatter().format(customDateInt);
            buttonText = mdGUI.getStr("since_x");
            buttonText = StringUtils.replaceAll(buttonText, "{date}", shortDateStr).trim();
        }
        else if (customDateInt == -1) {
            buttonText = mdGUI.getStr("custom");
        }
        else {
            buttonText = mdGUI.getStr("last_x_days").replaceAll("Last X", Integer.toString(customDateInt));
        }

        mainButton.setText(buttonText);
    }

    private Action createCustomFilterAndAction(final BankAcctPanel acctPanel) {
        TxnSearch customTxnFilter = new TxnSearch() {
            @Override
            public boolean matches(Txn txn) {
                // With neither value set, the filter keeps transactions at most 60 days before
                // today's stripped date int.
                if (customDateInt < 0 && lastUsedCustomInt < 0) {
                    return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= 60;
                }

                // values above 18000000 are date ints, smaller ones are a number of days
                if (customDateInt > -1) {
                    // Reached only when the account's own value is 0 or more, so that value
                    // overrides lastUsedCustomInt. A date int keeps transactions on or after that
                    // date.
                    if (customDateInt > 18000000) {
                        return txn.getDateInt() >= customDateInt;
                    }
                    else {
                        // A day count keeps transactions within that many days: with 7, a
                        // transaction whose day gap is 7 passes and one with a gap of 8 does not.
                        return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= customDateInt;
                    }
                }
                else {
                    if (lastUsedCustomInt > 18000000) {
                        return txn.getDateInt() >= lastUsedCustomInt;
                    }
                    else {
                        return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= lastUsedCustomInt;
                    }
                }
            }

            @Override
            public boolean matchesAll() {
                return false;
            }

            @Override
            public String toString() {
                return "custom";
            }
        };

        // The panel wraps the filter in an action named custom, the same name as mainButton's
        // action command.
        return acctPanel.makeFilterAction(customTxnFilter, "custom");
    }

    public JToggleButton getMainButton() {
        return mainButton;
    }

    public void setAcct(Account acct) {
        // Switching accounts reloads only the per-account value; lastUsedCustomInt keeps the value
        // loaded at construction or set in the dialog.
        this.acct = acct;
        customDateInt = acct == null ? -1 : acct.getIntParameter("custom_filter_int", -1);
        updateButtonText();
    }
}
