/*
 * Builds a modal Swing dialog asking whether to generate suggested transaction reminders: a bold
 * headline and wrapped explanation in the centre, and below them a "Don't show this again"
 * checkbox above right-aligned Yes and No buttons. Both buttons dispose the dialog; Yes also asks
 * the feature module context to open the reminder review screen with generation turned on. Because
 * the dialog is modal, show() blocks until it is disposed, after which the caller reads the
 * checkbox through isDontShowAgainSelected().
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders;

import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PromptToGenerateTransactionRemindersDialog {
  
  private final JDialog dialog;
  private final JCheckBox dontShowAgainCheckBox = new JCheckBox();
  private final FeatureModuleContext featureModuleContext;
  
  public PromptToGenerateTransactionRemindersDialog(
      JFrame owner, WindowListener windowListener, FeatureModuleContext featureModuleContext) {
    // The true flag makes the dialog modal, which is why show() blocks its caller.
    this.dialog = new JDialog(owner, true);
    this.featureModuleContext = featureModuleContext;
    
    dialog.setTitle("Foresight - Generate Reminders?");
    dialog.setBackground(Color.WHITE);
    // Closing from the title bar disposes the dialog just as No does, and the caller's window
    // listener hears of it either way.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setResizable(false);
    dialog.setPreferredSize(new Dimension(850, 300));
    
    dialog.addWindowListener(windowListener);
    
    // Add centre panel.
    dialog.add(createCentrePanel(), BorderLayout.CENTER);
    
    // Add bottom panel.
    dialog.add(createBottomPanel(), BorderLayout.SOUTH);
    
    // pack() sizes the window from the preferred size set above, so centring afterwards uses the
    // final size.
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
    
    JLabel label = new JLabel("No forecast? You need transaction reminders!");
    
    Font font = label.getFont();
    // Bold at twice the label's current size, so a 12-point font becomes 24-point.
    Font updatedFont = font.deriveFont(Font.BOLD, font.getSize() * 2f);
    label.setFont(updatedFont);
    
    panel.add(label, gbc);
  }
  
  private void addSubtext(JPanel panel) {
    GridBagConstraints gbc = new GridBagConstraints();
    // An explicit later row than the headline, whose row is left at its default, places this text
    // beneath it; the empty rows between take no space.
    gbc.gridy = 3;
    
    String content = "Foresight uses your configured transaction reminders to calculate a forecast but it looks"
        + " like you don't have any reminders set up yet. Would you like to generate suggested reminders based on your"
        + " past spending?";
    // The first %1s receives 400 and the second the message, giving a body 400 pixels wide so the
    // label wraps its text instead of growing one long line.
    String html = "<html><body style='width: %1spx'>%1s";
    JLabel label = new JLabel(String.format(html, 400, content));
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    
    panel.add(label, gbc);
  }
  
  private JPanel createBottomPanel() {
    // Two equal-height rows: the checkbox row above the button row.
    JPanel panel = new JPanel(new GridLayout(2, 1));
    
    panel.add(createCheckboxPanel());
    panel.add(createButtonPanel());
    
    return panel;
  }
  
  private JPanel createCheckboxPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.setBackground(Color.WHITE);
    panel.add(dontShowAgainCheckBox);
    panel.add(new JLabel("Don't show this again."));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 5));
    
    return panel;
  }
  
  private JComponent createButtonPanel() {
    // Action to be performed when the "Yes" button is pressed
    Action yesAction = new AbstractAction("Yes") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Disposing first closes the dialog before the URL is handed over, and lets the modal wait
        // in show() end once this handler returns.
        PromptToGenerateTransactionRemindersDialog.this.dialog.dispose();
        featureModuleContext.showURL(
            "pelnovia:fmodule:moneyforesight:showReminderReviewGui"
                + "?showGenerateReminders=true");
      }
    };
    
    // Action to be performed when the "No" button is pressed
    Action noAction = new AbstractAction("No") {
      @Override
      public void actionPerformed(ActionEvent e) {
        PromptToGenerateTransactionRemindersDialog.this.dialog.dispose();
      }
    };
    
    // The same No action object goes to the helper with the layered pane and to the No button, so
    // both paths run the same dispose.
    UiComponentUtils.bindCloseActionToEscForPane(noAction, dialog.getLayeredPane());
    
    JButton yesButton = new JButton(yesAction);
    
    
    JButton noButton = new JButton(noAction);
    
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.setBackground(Color.WHITE);
    panel.add(yesButton);
    panel.add(noButton);
    panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
    
    return panel;
  }
  
  public void show() {
    dialog.setVisible(true);
  }
  
  public boolean isDontShowAgainSelected() {
    // The checkbox is a field, so its state can still be read after the dialog is disposed.
    return dontShowAgainCheckBox.isSelected();
  }
  
  public void close() {
    dialog.dispose();
  }
  
}
