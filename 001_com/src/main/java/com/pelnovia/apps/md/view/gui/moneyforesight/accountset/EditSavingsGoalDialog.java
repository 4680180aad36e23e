/*
 * Shows a form for one savings goal's date, amount and currency, with Save and Cancel buttons,
 * bound to an EditSavingsGoalViewModel. One dialog serves both adding and editing: the view
 * model's reset methods set the title and values, and the bindings carry them to the controls. The
 * Save action's enabled flag follows the view model's saveActionEnabled, which that model sets
 * true only when validation reports no errors. The form is wrapped with the view model's
 * validation result model.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.BeanBinder;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.IconFeedbackPanel;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The central dialog for editing (adding or editing) a single {@link SavingsGoal}.
 */
public final class EditSavingsGoalDialog {
    private final JDialog dialog;
    private final JDateField dateField;
    private final JTextField amountTextField = new JTextField(7);
    private final JComboBox<CurrencyType> currencyCombo = new JComboBox<>();
    private final EditSavingsGoalViewModel editSavingsGoalViewModel;
    private final Action saveAction;
    private final Action cancelAction;

    public EditSavingsGoalDialog(JFrame owner,
                                 EditSavingsGoalViewModel editSavingsGoalViewModel,
                                 PelnoviaDateFormatter pelnoviaDateFormatter,
                                 Action saveAction,
                                 Action cancelAction) {
        this.dialog = new JDialog(owner);
        this.editSavingsGoalViewModel = editSavingsGoalViewModel;
        this.saveAction = saveAction;
        this.cancelAction = cancelAction;
        // The date field needs the short date formatter when it is created, so it is built here,
        // before initBindings binds it.
        this.dateField = new JDateField(pelnoviaDateFormatter.getShortDateFormatter());

        initBindings();
        dialog.add(createCenterPanel(), BorderLayout.CENTER);
        dialog.add(createButtonPanel(), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private void initBindings() {
        BeanBinder<EditSavingsGoalViewModel> beanBinder = new BeanBinder<>(this.editSavingsGoalViewModel);
        // Property names come from the view model's constants, so they stay in step with the names
        // that model fires in its change events.
        beanBinder.connectAndUpdate(EditSavingsGoalViewModel.PROPERTYNAME_WINDOW_TITLE, dialog, "title");

        // bind the combo
        beanBinder.bindCombo(EditSavingsGoalViewModel.PROPERTYNAME_CURRENCY_TYPE_CHOICES, EditSavingsGoalViewModel.PROPERTYNAME_SELECTED_CURRENCY, currencyCombo);
        beanBinder.bindTextField(EditSavingsGoalViewModel.PROPERTYNAME_AMOUNT_STRING, amountTextField);

        // The view model recomputes this flag only when its validation errors change.
        beanBinder.connectAndUpdate(EditSavingsGoalViewModel.PROPERTYNAME_SAVE_ACTION_ENABLED, saveAction, "enabled");

        // The date is held as an int under pelnoviaDateInt, and zero counts as missing for the
        // validator.
        beanBinder.bindPelnoviaDateField(EditSavingsGoalViewModel.PROPERTYNAME_DATE, dateField);
    }

    private JComponent createCenterPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Date"), GridC.getc(0,0).label());
        panel.add(dateField, GridC.getc(1,0).field());
        panel.add(new JLabel("Amount"), GridC.getc(0,1).label());
        panel.add(amountTextField, GridC.getc(1,1).field());
        panel.add(new JLabel("Currency"), GridC.getc(0,2).label());
        panel.add(currencyCombo, GridC.getc(1,2).field());
        return new IconFeedbackPanel(editSavingsGoalViewModel.getValidationResultModel(), panel);
    }

    private JComponent createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new JButton(saveAction));
        panel.add(new JButton(cancelAction));
        return panel;
    }

    public void show() {
        dialog.setVisible(true);
    }

    public void dispose() {
        dialog.dispose();
    }
}
