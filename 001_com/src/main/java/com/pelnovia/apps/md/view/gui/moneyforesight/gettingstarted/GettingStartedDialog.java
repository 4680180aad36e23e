/*
 * Builds a modal, fixed-size welcome dialog with a large bold heading, a bold subtitle, a coloured
 * link label and a "don't show on startup" checkbox, centred on the owner frame. The constructor
 * assembles and packs everything, so callers only need show(), which blocks until the dialog is
 * closed because it is modal. After that they read isDontShowAgainSelected() and may call close().
 * Window events go to the listener supplied by the caller.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gettingstarted;

import com.pelnovia.apps.md.view.gui.MDColors;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays a Foresight getting started dialog.
 */
public class GettingStartedDialog {
  private final JDialog dialog;
  /**
   * Kept as a field so isDontShowAgainSelected can read its state after the blocking show() call
   * returns.
   */
  private final JCheckBox dontShowAgainCheckBox;

  /**
   * Creates a new getting started dialog.
   *
   * @param owner The frame owner.
   * @param windowListener Listener to be registered to handle window events.
   */
  public GettingStartedDialog(JFrame owner, WindowListener windowListener) {
    dontShowAgainCheckBox = new JCheckBox();
    // Modal: setVisible(true) in show() does not return until the dialog is hidden or disposed.
    dialog = new JDialog(owner, true);
    dialog.setTitle("Foresight - Getting Started");
    // Closing from the title bar disposes the window, and the registered windowListener receives
    // the resulting window events.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setResizable(false);
    dialog.setPreferredSize(new Dimension(850, 300));
    dialog.addWindowListener(windowListener);

    dialog.add(createCentrePanel(), BorderLayout.CENTER);
    dialog.add(createBottomPanel(), BorderLayout.SOUTH);

    // pack runs after both panels are added, so the 850x300 preferred size is in place before the
    // dialog is centred on the owner.
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
  }

  private JPanel createCentrePanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBackground(MDColors.getSingleton().defaultBackground);

    addWelcomeLabel(panel);
    addSubtext(panel);
    addLinkToWebsite(panel);
    return panel;
  }

  private void addWelcomeLabel(JPanel panel) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 0, 10, 0);
    JLabel label = new JLabel("Welcome to Foresight");
    Font font = label.getFont();
    // Doubles the default label size, for example 12pt becomes 24pt bold.
    Font updatedFont = font.deriveFont(Font.BOLD, font.getSize() * 2);
    label.setFont(updatedFont);
    panel.add(label, gbc);
  }

  private void addSubtext(JPanel panel) {
    GridBagConstraints gbc = new GridBagConstraints();
    // The explicit rows 3 and 4 place the subtext and link below the welcome label, and the unused
    // rows in between take no height.
    gbc.gridy = 3;
    JLabel label = new JLabel("To get the most out of Foresight, visit our Getting Started page.");
    // A 1.5 factor turns a 12pt default into 18pt bold.
    label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize() * 1.5f));
    panel.add(label, gbc);
  }

  private void addLinkToWebsite(JPanel panel) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = 4;
    JLabel websiteLabel = new JLabel("app-vendor.example/foresight_start");
    websiteLabel.setForeground(MDColors.getSingleton().reportBlueFG);

    // The label only gets a hand cursor and a click handler when Desktop is supported; otherwise
    // it stays plain coloured text.
    if (Desktop.isDesktopSupported()) {
      websiteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      websiteLabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent evt) {
          try {
            // Opens the page in the system's default browser; any failure is only printed, and the
            // dialog stays open.
            Desktop.getDesktop().browse(new URI("https://app-vendor.example/foresight_start"));
          } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
          }
        }
      });
    }
    panel.add(websiteLabel, gbc);
  }

  private JPanel createBottomPanel() {
    JPanel panel = new JPanel(new GridLayout(2, 1));
    panel.add(createCheckboxPanel());
    return panel;
  }

  private JPanel createCheckboxPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.setBackground(MDColors.getSingleton().defaultBackground);
    panel.add(dontShowAgainCheckBox);
    panel.add(new JLabel("Don't show this on startup (still available from the Help menu)"));
    // The empty border indents the checkbox row 20 px from the left edge.
    panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 5));
    return panel;
  }

  /**
   * Displays the dialog.
   */
  public void show() {
    dialog.setVisible(true);
  }

  /**
   * Determines if the user selected the 'Don't show this dialog on start-up' checkbox.
   *
   * @return If the user selected the checkbox.
   */
  public boolean isDontShowAgainSelected() {
    return dontShowAgainCheckBox.isSelected();
  }

  /**
   * Closes the dialog.
   */
  public void close() {
    // Releases the window, while the checkbox keeps its selection for later queries.
    dialog.dispose();
  }
}
