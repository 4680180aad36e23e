package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * About Window
 */
public class AboutWindow extends SecondaryDialog {

  /**
   * All work happens in the constructor, which reads application name, version, build,
   * registration and license data from mdGUI.getMain() and localized labels from mdGUI.getStr.
   */
  public AboutWindow(PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.getMain().getSourceInformation().getAppName(), true);

    // get source information, which contains all the info the About window needs
    AppSource appSrc = mdGUI.getMain().getSourceInformation();
    int appBuild = mdGUI.getMain().getBuild();

    JPanel       mainPanel = new JPanel(new GridBagLayout());
    Image        img       = null;

    JLabel appNameLabel = new JLabel(appSrc.getAppName(), SwingConstants.CENTER);
    // The build number goes in parentheses after the version, so build 1234 renders as the
    // localized label, ": ", the version, then " (1234)".
    JLabel versionLabel = new JLabel(mdGUI.getStr("version")+": "+appSrc.getAppVersion()+" ("+appBuild+")");
    JLabel copyrightLabel = new JLabel("Copyright 2016 Acme Ledger Works");

    Font smallFont = appNameLabel.getFont().deriveFont(Font.PLAIN, 10f);
    versionLabel.setFont(smallFont);
    copyrightLabel.setFont(smallFont);
    try {
      // Keeps the font family but switches to bold 22pt; if this throws, the label simply keeps
      // its default font.
      Font f = appNameLabel.getFont();
      appNameLabel.setFont(new Font(f.getName(), Font.BOLD, 22));
    } catch(Exception e) {}

    // Next free grid row; each add post-increments it, so rows stay contiguous whichever
    // registration branch runs.
    int y = 0;
    // Only this row has a horizontal weight and fills, which stretches the column to the dialog
    // width; the label's CENTER alignment then centers its text.
    mainPanel.add(appNameLabel, GridC.getc(0, y++).wx(1).fillboth().insets(10, 0, 4, 0));
    mainPanel.add(versionLabel, GridC.getc(0, y++).center().insets(4, 0, 10, 0));
    mainPanel.add(copyrightLabel, GridC.getc(0, y++).center().insets(0, 0, 10, 0));
    // A registered copy with a null key adds no row at all, so the credits area moves up one row.
    if (!mdGUI.getMain().isRegistered()) {
      mainPanel.add(new JLabel(mdGUI.getStr("unregistered")), GridC.getc(0, y++).center().insets(0, 0, 10, 0));
    } else {
      String key = mdGUI.getMain().getLicenseInfo().getLicenseKey();
      if(key!=null){
        JPanel keyPanel = new JPanel(new GridBagLayout());
        keyPanel.add(new JLabel(mdGUI.getStr("license_key")+": "+key), GridC.getc(0, 0));
        JButton copyKeyButton = new JButton(mdGUI.getStr("copy_to_clipboard"));
        mdGUI.applyButtonBarProperties(copyKeyButton);
        // Puts the key on the system clipboard; the StringSelection is passed as both the contents
        // and the clipboard owner.
        copyKeyButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            StringSelection stringSelect = new StringSelection(key);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelect, stringSelect);
          }
        });
        keyPanel.add(copyKeyButton, GridC.getc(1, 0).insets(0, 12, 0, 0));
        mainPanel.add(keyPanel, GridC.getc(0, y++).center().insets(0, 0, 10, 0));
      }
    }
    // The credits are assembled as one newline-separated string, with the translator entries
    // indented two spaces under a localized heading.
    StringBuffer credits = new StringBuffer();
    credits.append("Designed and built by Acme Ledger Works");
    credits.append("\n");
    credits.append("This software uses some third-party software for which the\n"+
                   "source and/or binary code is available from \n");
    credits.append("  http://vendor.example/source\n");
    credits.append("\n");
    credits.append("Portions provided by Northwind Partners.\n");
    credits.append("  http://partner.example\n");
    credits.append("\n");
    credits.append(mdGUI.getStr("about_trans")+":\n");
    credits.append("  Norsk: Kari Testesen\n");
    credits.append("  Fran\u00e7ais: Jean Exemple\n");
    credits.append("  Fran\u00e7ais: Marie Exemple\n");
    credits.append("  Fran\u00e7ais: Paul Exemple\n");
    credits.append("  Espanol: Juan Ejemplo\n");
    credits.append("  Italiano: Mario Esempio\n");
    credits.append("  Italiano: Luca Esempio\n");
    credits.append("  Italiano: Giulia Esempio\n");
    credits.append("  Brazilian/Portuguese: Joao Exemplo\n");
    credits.append("  \uc5b8\uc5b4: \uc131\uba85\n");
    credits.append("  \u041c\u043e\u0432\u0430: \u041f\u0435\u0440\u0435\u043a\u043b\u0430\u0434\u0430\u0447\n");
    credits.append("  \u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac\tHelios42\n");
    credits.append("  Deutsch: Max Mustermann\n");
    credits.append("  Deutsch: Erika Mustermann\n");
    credits.append("  Deutsch: Hans Beispiel\n");
    credits.append("  Deutsch: Otto Beispiel\n");
    credits.append("  German/Deutsche U\u0308bersetzung: Projekt \"Geldtanz\" (001/2007)\n");
    credits.append("    Anna Muster, Bernd Muster, Clara Muster, Dieter Muster\n");
    credits.append("    see also http://vendor.example/geldtanz\n");
    credits.append("\n");
    JTextArea creditsArea = new JTextArea(credits.toString());
    creditsArea.setEditable(false);
    // Caret at 0 so the scroll pane opens at the top of the credits rather than at the end of the
    // inserted text.
    creditsArea.setCaretPosition(0);
    creditsArea.setLineWrap(true);
    creditsArea.setWrapStyleWord(true);
    creditsArea.setMargin(new Insets(8, 8, 8, 8));
    // Horizontal scrolling is disabled, so the word wrapping set above is what fits long lines;
    // weights of 1 in both directions give this row all extra space.
    mainPanel.add(new JScrollPane(creditsArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc().xy(0, y++).wxy(1, 1).fillboth());

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    // pack() lays out the components first; setSize then overrides the packed size with a fixed
    // 450x400.
    pack();
    setSize(new Dimension(450, 400));
    AwtUtil.setWindowPosition(this, null);
  }
}
