/*
 * Shows a name and description form for an account set, with Save and Cancel buttons, driven by
 * the given model. Bindings are set up first, tying the dialog title, both text fields and the
 * Save action's enabled flag to model properties; only then is the dialog packed. The form is
 * wrapped with the model's validation result model, and Escape runs the same cancel action as the
 * Cancel button.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.BeanBinder;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.IconFeedbackPanel;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for editing the name and description of an account set.
 */
public final class EditAccountSetDialog {
    private final JDialog dialog;
    private final AccountSetNameAndDescriptionModel accountSetNameAndDescriptionModel;
    private final JTextField nameTextField = new JTextField(30);
    private final JTextField descriptionTextField = new JTextField(30);
    private final Action saveAction;
    private final Action cancelAction;

    public EditAccountSetDialog(JFrame owner,
                                AccountSetNameAndDescriptionModel accountSetNameAndDescriptionModel,
                                Action saveAction,
                                Action cancelAction) {
        this.accountSetNameAndDescriptionModel = accountSetNameAndDescriptionModel;
        this.dialog = new JDialog(owner);
        this.saveAction = saveAction;
        this.cancelAction = cancelAction;

        // Runs before pack() so any values the bindings put into the title and fields already
        // count when the dialog is sized.
        initBindings();

        UiComponentUtils.bindCloseActionToEscForPane(cancelAction, dialog.getLayeredPane());

        dialog.add(createCenterPanel(), BorderLayout.CENTER);
        dialog.add(createButtonPanel(), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private void initBindings() {
        BeanBinder<AccountSetNameAndDescriptionModel> beanBinder = new BeanBinder<>(this.accountSetNameAndDescriptionModel);
        // These property names are plain strings, so the compiler doesn't check them against the
        // model's getters and setters; a rename on either side has to be matched here by hand.
        beanBinder.connectAndUpdate("windowTitle", dialog, "title");

        beanBinder.bindTextField("name", nameTextField);
        beanBinder.bindTextField("description", descriptionTextField);

        // Ties the Save action's enabled flag to the model, so the model decides when Save can be
        // pressed.
        beanBinder.connectAndUpdate("saveActionEnabled", saveAction, "enabled");
    }

    private JComponent createCenterPanel() {
        MDStrings strings = MDStrings.getSingleton();
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel(strings.name), GridC.getc(0, 0).label());
        panel.add(nameTextField, GridC.getc(1, 0).field());

        panel.add(new JLabel(strings.desc), GridC.getc(0, 1).label());
        panel.add(descriptionTextField, GridC.getc(1, 1).field());

        // The form is returned wrapped together with the model's validation result model rather
        // than as the bare grid.
        return new IconFeedbackPanel(accountSetNameAndDescriptionModel.getValidationResultModel(), panel);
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
