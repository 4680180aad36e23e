/*
 * Builds a modeless, fixed-size dialog that introduces reminder suggestions and offers Next and
 * Cancel buttons. The constructor puts a centre panel of two stacked labels above a right-aligned
 * button bar, then packs the dialog and centres it on the owner. The caller's action drives the
 * Next button, while Cancel, the Escape key and the window close box all dispose the dialog. show
 * and close make visible or dispose that same JDialog instance.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class GenerateRemindersDialog {

    private final JDialog dialog;
    private final Action nextAction;

    public GenerateRemindersDialog(JFrame owner, Action nextAction) {
        // The false flag makes the dialog modeless, so show returns at once and the owner frame
        // stays usable while the dialog is open.
        dialog = new JDialog(owner, false);
        this.nextAction = nextAction;

        dialog.setTitle("Foresight - Generate Reminders (beta)");
        dialog.setBackground(Color.WHITE);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);

        dialog.setPreferredSize(new Dimension(850, 300));

        dialog.add(createCentrePanel(), BorderLayout.CENTER);
        dialog.add(createBottomPanel(), BorderLayout.SOUTH);

        // pack has to run before setLocationRelativeTo, because centring over the owner needs the
        // final 850 by 300 size.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private JPanel createCentrePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);

        addWelcomeLabel(panel);
        addSubtext(panel);

        return panel;
    }

    private void addWelcomeLabel(JPanel panel) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 0, 10, 0);

        JLabel label = new JLabel(
                "Foresight can suggest transaction reminders based on your past spending.");

        // Make the label big and bold.
        Font font = label.getFont();
        // Makes the font bold and scales its current size by 1.2, so a 12 point label font becomes
        // 14.4 point.
        Font updatedFont = font.deriveFont(Font.BOLD, font.getSize() * 1.2f);
        label.setFont(updatedFont);
        panel.add(label, gbc);
    }

    private void addSubtext(JPanel panel) {
        GridBagConstraints gbc = new GridBagConstraints();
        // Row 3 puts the subtext below the welcome label, which takes the first row; the unused
        // rows between them add no height.
        gbc.gridy = 3;

        JLabel label = new JLabel(
                "It only makes suggestions for categories where you have past transactions but "
                        + "no existing transaction reminder.");
        panel.add(label, gbc);
    }

    private JComponent createBottomPanel() {
        Action closeAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        // The Next button takes its text, enabled state and behaviour from the caller's action, so
        // this class never handles what Next does.
        JButton nextButton = new JButton(nextAction);

        // Bind the escape key to the close action.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.getLayeredPane());

        // Create the close button.
        JButton closeButton = new JButton(closeAction);

        // Create the panel to contain the buttons.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.setBackground(Color.WHITE);

        // Add the buttons to the panel.
        panel.add(nextButton);
        // Next is added first, so it sits to the left of Cancel in the right-aligned flow.
        panel.add(closeButton);

        // Add some padding around every side.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));

        return panel;
    }

    public void show() {
        dialog.setVisible(true);
    }

    public void close() {
        dialog.dispose();
    }

}
